/*
 * Adds a device id to an access point command, so a command names both the access point and one of
 * its devices. Fields are read and written after the superclass ones, in one flat JSON object.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

import io.vertx.core.json.JsonObject;

/**
 * Backend command addressed to one device of an access point.
 */
public class DeviceCommandDTO extends AccessPointCommandDTO {

	private String deviceId;

	/**
	 * Leaves the device id null until init fills it.
	 */
	public DeviceCommandDTO() {}

	public DeviceCommandDTO(String accessPointId, String deviceId, String callerId, int requestId, BackendCommandType commandType) {
		super(accessPointId, callerId, requestId, commandType);
		this.deviceId = deviceId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// A missing key yields null.
		this.deviceId = json.getString(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID);
	}

	@Override
	public JsonObject toJson() {
		JsonObject json = super.toJson();
		json.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID, this.deviceId);
		return json;
	}

}
