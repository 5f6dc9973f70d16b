/*
 * Adds a device description id to the base command fields. It extends BaseCommandDTO directly, so
 * it carries no access point or device id. Reading and writing run after the superclass fields.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

import io.vertx.core.json.JsonObject;

/**
 * Backend command naming a device description (FIRMWARE_UPDATE_LOAD_TYPES).
 */
public class DeviceDescriptionCommandDTO extends BaseCommandDTO {

	private String deviceDescriptionId;

	/**
	 * Leaves the id null until init reads it.
	 */
	public DeviceDescriptionCommandDTO() {}

	public DeviceDescriptionCommandDTO(String deviceDescriptionId, String callerId, int requestId, BackendCommandType commandType) {
		super(callerId, requestId, commandType);
		this.deviceDescriptionId = deviceDescriptionId;
	}

	public String getDeviceDescriptionId() {
		return deviceDescriptionId;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// A missing key yields null.
		this.deviceDescriptionId = json.getString(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_DESCRIPTION_ID);
	}

	@Override
	public JsonObject toJson() {
		JsonObject json = super.toJson();
		// A null id is written as a JSON null.
		json.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_DESCRIPTION_ID, this.deviceDescriptionId);
		return json;
	}

}
