/*
 * Holds a device type's label, numeric id, manufacturer code, updatable flag and type name, and
 * converts them to and from event bus JSON. The numeric id and type name use shared identifier
 * keys; the label, manufacturer code and flag use keys private to this class. Only the id has a
 * getter; the other fields are reached only through toJson and toString.
 */
package de.eq3.cbcs.vertx.eventbus.dto.objects;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;
import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

import io.vertx.core.json.JsonObject;

/**
 * Summary of a device type: label, type id, manufacturer code, whether its
 * firmware can be updated, and the type name of its device description.
 */
public class DeviceTypeDTO extends AbstractDataTransferObject {

	private static final String JSON_ELEMENT_LABEL = "device.type.label";
	private static final String JSON_ELEMENT_MANUFACTURER_CODE = "device.type.manufacturercode";
	private static final String JSON_ELEMENT_UPDATABLE = "device.type.updatable";

	private String label;
	private int id;
	private int manufacturerCode;
	private boolean updatable;
	private String type;

	public DeviceTypeDTO() {}

	public DeviceTypeDTO(String label, int id, int manufacturerCode, boolean updatable, String type) {
		this.label = label;
		this.id = id;
		this.manufacturerCode = manufacturerCode;
		this.updatable = updatable;
		this.type = type;
	}

	public int getId() {
		return id;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		this.label = json.getString(JSON_ELEMENT_LABEL);
		this.id = json.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_TYPE_ID, 0);
		this.manufacturerCode = json.getInteger(JSON_ELEMENT_MANUFACTURER_CODE, 0);
		// A missing id or manufacturer code reads as 0, and a missing flag reads as false.
		this.updatable = json.getBoolean(JSON_ELEMENT_UPDATABLE, false);
		// The type name uses the same key under which DeviceDTO and
		// DeviceInclusionRequestedNotificationDTO store the whole nested type object. Here it sits
		// inside this type's own JSON, so the two uses don't collide.
		this.type = json.getString(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_TYPE);
	}

	@Override
	public JsonObject toJson() {
		JsonObject json = super.toJson();
		json.put(JSON_ELEMENT_LABEL, this.label);
		json.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_TYPE_ID, this.id);
		json.put(JSON_ELEMENT_MANUFACTURER_CODE, this.manufacturerCode);
		json.put(JSON_ELEMENT_UPDATABLE, this.updatable);
		json.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_TYPE, this.type);
		return json;
	}

	@Override
	public String toString() {
		// The id and manufacturer code print as upper-case hex padded to four digits; for example,
		// id 10 and code 255 give 0x000A and 0x00FF. Larger values print with more digits and are
		// not cut.
		return String.format("%s (id 0x%04X, manufacturer 0x%04X, %s, updatable %b)", label, id, manufacturerCode, type, updatable);
	}
}
