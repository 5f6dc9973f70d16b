/*
 * Adds a single device type id under "device.type.id" to the base command fields, and
 * BackendCommandType creates it for FIRMWARE_UPDATE_LOAD_TYPE.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import io.vertx.core.json.JsonObject;

public class DeviceTypeCommandDTO extends BaseCommandDTO {
	
	private int deviceTypeId;
	
	public DeviceTypeCommandDTO() {}
	
	public DeviceTypeCommandDTO(int deviceTypeId, String callerId, int requestId, BackendCommandType commandType) {
		super(callerId, requestId, commandType);
		this.deviceTypeId = deviceTypeId;
	}

	public int getDeviceTypeId() {
		return deviceTypeId;
	}

	public void setDeviceTypeId(int deviceTypeId) {
		this.deviceTypeId = deviceTypeId;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// No default is passed, so a missing key gives null and unboxing it into the int field
		// throws a NullPointerException; the key is required.
		this.deviceTypeId = json.getInteger("device.type.id");
	}
	
	@Override
	public JsonObject toJson() {
		JsonObject json = super.toJson();
		json.put("device.type.id", this.deviceTypeId);
		return json;
	}
	
}
