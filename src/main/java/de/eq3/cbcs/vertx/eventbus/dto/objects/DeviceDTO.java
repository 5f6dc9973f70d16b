/*
 * Describes one device: its id, its nested type and description objects, its current and available
 * firmware versions, and its inclusion and update states, all converted to and from event bus
 * JSON. The nested DeviceTypeDTO and DeviceDescDTO handle their own keys; this class only places
 * their JSON under the type and description elements. init always creates both nested objects,
 * while the full constructor stores whatever it is given.
 */
package de.eq3.cbcs.vertx.eventbus.dto.objects;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;
import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

import io.vertx.core.json.JsonObject;

/**
 * One device of an access point with its type, description, firmware versions
 * and states.
 */
public class DeviceDTO extends AbstractDataTransferObject {

	private String deviceId;
	private DeviceTypeDTO typeDTO;
	private DeviceDescDTO descDTO;
	/**
	 * Both versions are stored as int, so 0 is a real value and also what init uses when the JSON
	 * lacks a version.
	 */
	private int firmwareVersion;
	private int availableFirmwareVersion;
	private String inclusionState;
	private String updateState;

	public DeviceDTO() {}

	public DeviceDTO(String deviceId, DeviceTypeDTO typeDTO, DeviceDescDTO descDTO, int firmwareVersion,
			int availableFirmwareVersion, String inclusionState, String updateState) {
		this.deviceId = deviceId;
		this.typeDTO = typeDTO;
		this.descDTO = descDTO;
		this.firmwareVersion = firmwareVersion;
		this.availableFirmwareVersion = availableFirmwareVersion;
		this.inclusionState = inclusionState;
		this.updateState = updateState;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public DeviceTypeDTO getTypeDTO() {
		return typeDTO;
	}

	public DeviceDescDTO getDescDTO() {
		return descDTO;
	}

	public int getFirmwareVersion() {
		return firmwareVersion;
	}

	public int getAvailableFirmwareVersion() {
		return availableFirmwareVersion;
	}

	public String getInclusionState() {
		return inclusionState;
	}

	public String getUpdateState() {
		return updateState;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		this.deviceId = json.getString(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID);
		this.typeDTO = new DeviceTypeDTO();
		// Falls back to an empty object when the type element is missing, so typeDTO is never null
		// after init; the description below is handled the same way.
		this.typeDTO.init(json.getJsonObject(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_TYPE, new JsonObject()));
		this.descDTO = new DeviceDescDTO();
		this.descDTO.init(json.getJsonObject(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_DESCR, new JsonObject()));
		// Absent versions read as 0. A device without firmware information therefore shows version
		// 0 and available version 0, and the two compare equal.
		this.firmwareVersion = json.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_VERSION, 0);
		this.availableFirmwareVersion = json.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_AVAILABLE_VERSION, 0);
		// Inclusion and update states stay as strings and are null when absent.
		this.inclusionState = json.getString(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_INCLUSIONSTATE);
		this.updateState = json.getString(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_UPDATESTATE);
	}

	@Override
	public JsonObject toJson() {
		JsonObject json = super.toJson();
		json.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID, this.deviceId);
		// Nested objects are written through their own toJson, so a null type or description
		// passed to the full constructor throws NullPointerException here.
		json.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_TYPE, this.typeDTO.toJson());
		json.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_DESCR, this.descDTO.toJson());
		json.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_VERSION, this.firmwareVersion);
		json.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_AVAILABLE_VERSION, this.availableFirmwareVersion);
		json.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_INCLUSIONSTATE, this.inclusionState);
		json.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_UPDATESTATE, this.updateState);
		return json;
	}
}
