package de.eq3.cbcs.server.core.devicemanagement;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class DirectCyclicTimeoutUpdate extends CyclicTimeoutUpdateCommand {

	public DirectCyclicTimeoutUpdate(Vertx vertx, String deviceID) {
		super(vertx, deviceID, 0, new HashMap<>());
	}

	/**
	 * Disable execution. Not needed in this special case.
	 */
	@Override
	public boolean executeCommand() {
		return false;
	}

	/**
	 * Sendet ein Persistence-Kommando und aktualisiert Cyclic Timer, wenn die
	 * Daten zurückgemeldet wurden.
	 */
	public void calculateAndSetCyclicTimeoutInterval() {
		sendConfigurationDataRequest(deviceID);
	}
	
	public void calculateAndSetCyclicTimeoutIntervalOnStartup(JsonObject deviceConfiguration) {
		GetConfigurationResponseHandler configurationResponseHandler = new GetConfigurationResponseHandler(deviceID);
		Map<String, Object> configValuesMap = deviceConfiguration.getMap();
		configurationResponseHandler.handleEvent(configValuesMap);
	}

	
}
