/*
 * Holds an access point id and its inclusion mode as plain strings and maps them to and from event
 * bus JSON. An instance is built either with the two-argument constructor or with the no-argument
 * constructor followed by init. Both init and toJson call the superclass first, so its fields
 * share the same object.
 */
package de.eq3.cbcs.vertx.eventbus.dto.objects;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;
import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

import io.vertx.core.json.JsonObject;

/**
 * One access point with its inclusion mode, element of an access point list.
 */
public class AccessPointDTO extends AbstractDataTransferObject {

	private String accessPointId;
	private String inclusionMode;

	public AccessPointDTO() {}

	public AccessPointDTO(String accessPointId, String inclusionMode) {
		this.accessPointId = accessPointId;
		this.inclusionMode = inclusionMode;
	}

	public String getAccessPointId() {
		return accessPointId;
	}

	public String getInclusionMode() {
		return inclusionMode;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		this.accessPointId = json.getString(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID);
		// Missing keys leave the fields null. The inclusion mode is kept as text and is not
		// checked against any set of modes.
		this.inclusionMode = json.getString(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_INCLUSIONMODE);
	}

	@Override
	public JsonObject toJson() {
		JsonObject json = super.toJson();
		json.put(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID, this.accessPointId);
		json.put(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_INCLUSIONMODE, this.inclusionMode);
		return json;
	}
}
