/*
 * Holds a device description's id, type, text and version and converts them to and from event bus
 * JSON. Only the id key comes from the shared identifier class; the other three keys are private
 * constants of this class. toString gives a one-line summary of all four fields.
 */
package de.eq3.cbcs.vertx.eventbus.dto.objects;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;
import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

import io.vertx.core.json.JsonObject;

/**
 * Summary of a device description: id, type, description text and version.
 */
public class DeviceDescDTO extends AbstractDataTransferObject {

	private static final String JSON_ELEMENT_TYPE = "device.descr.type";
	private static final String JSON_ELEMENT_DESCRIPTION = "device.descr.description";
	private static final String JSON_ELEMENT_VERSION = "device.descr.version";

	private String id;
	private String type;
	private String description;
	private int version;

	public DeviceDescDTO() {}

	public DeviceDescDTO(String id, String type, String description, int version) {
		this.id = id;
		this.type = type;
		this.description = description;
		this.version = version;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		this.id = json.getString(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_DESCRIPTION_ID);
		this.type = json.getString(JSON_ELEMENT_TYPE);
		this.description = json.getString(JSON_ELEMENT_DESCRIPTION);
		// A missing version reads as 0, and missing texts read as null.
		this.version = json.getInteger(JSON_ELEMENT_VERSION, 0);
	}

	@Override
	public JsonObject toJson() {
		JsonObject json = super.toJson();
		json.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_DESCRIPTION_ID, this.id);
		json.put(JSON_ELEMENT_TYPE, this.type);
		json.put(JSON_ELEMENT_DESCRIPTION, this.description);
		json.put(JSON_ELEMENT_VERSION, this.version);
		return json;
	}

	@Override
	public String toString() {
		// Null fields print as "null". For example, an id of "X" with nothing else set gives "X
		// (null, null, version 0)".
		return String.format("%s (%s, %s, version %d)", id, type, description, version);
	}
}
