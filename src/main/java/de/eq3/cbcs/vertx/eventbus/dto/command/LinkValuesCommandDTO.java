/*
 * Adds a map of named parameter values to a link command, which joins a device channel to a second
 * device channel. The map is stored under the same key as in DeviceChannelValuesCommandDTO and is
 * copied on construction, on reading and on writing.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Backend command that sets the configuration of a link (LINK_CONFIG_SET).
 */
public class LinkValuesCommandDTO extends LinkCommandDTO {

	/**
	 * Starts empty, so a DTO made without arguments writes an empty values object.
	 */
	private Map<String, Object> values = new HashMap<String, Object>();

	public LinkValuesCommandDTO() {}

	public LinkValuesCommandDTO(String accessPointId, String deviceId, int channelIndex, String callerId, int requestId, BackendCommandType commandType, String secondDeviceId, int secondChannelIndex, Map<String, Object> values) {
		super(accessPointId, deviceId, channelIndex, callerId, requestId, commandType, secondDeviceId, secondChannelIndex);
		// Copying keeps the caller's later edits out of this DTO; a null map throws here.
		this.values = new HashMap<String, Object>(values);
	}

	/**
	 * Returns the live map, so changes through it show up in the next toJson.
	 */
	public Map<String, Object> getValues() {
		return values;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// A missing key yields an empty map, not null.
		this.values = readValues(json, CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVICE_CHANNEL_VALUES);
	}

	@Override
	public JsonObject toJson() {
		JsonObject json = super.toJson();
		json.put(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVICE_CHANNEL_VALUES, valuesToJson(this.values));
		return json;
	}

}
