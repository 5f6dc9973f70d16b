/*
 * Adds the id of the target access point to the base command fields. init and toJson call the
 * superclass first, then handle this id, so subclasses get every field in one flat JSON object.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

import io.vertx.core.json.JsonObject;

/**
 * Backend command addressed to one access point.
 */
public class AccessPointCommandDTO extends BaseCommandDTO {

	private String accessPointId;

	/**
	 * Leaves the id null until init fills it from received JSON.
	 */
	public AccessPointCommandDTO() {}

	public AccessPointCommandDTO(String accessPointId, String callerId, int requestId, BackendCommandType commandType) {
		super(callerId, requestId, commandType);
		this.accessPointId = accessPointId;
	}

	public String getAccessPointId() {
		return accessPointId;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// A missing key yields null.
		this.accessPointId = json.getString(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID);
	}

	@Override
	public JsonObject toJson() {
		JsonObject json = super.toJson();
		json.put(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID, this.accessPointId);
		return json;
	}

}
