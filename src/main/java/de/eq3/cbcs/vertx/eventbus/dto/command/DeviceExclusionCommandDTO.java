/*
 * Extends the device command with a flag kept under "exclusion.sendRequest"; BackendCommandType
 * creates this class for DEVICE_EXCLUDE.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import io.vertx.core.json.JsonObject;

public class DeviceExclusionCommandDTO extends DeviceCommandDTO {
	
	private boolean sendRequest;
	
	public DeviceExclusionCommandDTO() {}

	public DeviceExclusionCommandDTO(String accessPointId, String deviceId, String callerId, int requestId, BackendCommandType commandType, boolean sendRequest) {
		super(accessPointId, deviceId, callerId, requestId, commandType);
		this.sendRequest = sendRequest;
	}

	public boolean isSendRequest() {
		return sendRequest;
	}

	public void setSendRequest(boolean sendRequest) {
		this.sendRequest = sendRequest;
	}
	
	@Override
	public void init(JsonObject json) {
		super.init(json);
		// The flag defaults to true when the key is absent, while an instance built with the
		// no-arg constructor holds false until init or setSendRequest runs.
		this.sendRequest = json.getBoolean("exclusion.sendRequest", true);
	}
	
	@Override
	public JsonObject toJson() {
		JsonObject json = super.toJson();
		json.put("exclusion.sendRequest", this.sendRequest);
		return json;
	}

}
