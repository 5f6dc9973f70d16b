/*
 * Adds the id of the replacing access point to an access point command. The id of the access point
 * being replaced stays in the inherited accessPointId, so both ids are carried under different
 * keys in the same JSON object, read and written after the superclass fields.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

import io.vertx.core.json.JsonObject;

/**
 * Backend command that moves the devices of an access point to a new one
 * (ACCESSPOINT_EXCHANGE_INIT).
 */
public class AccessPointExchangeCommandDTO extends AccessPointCommandDTO {

	private String newAccessPointId;

	public AccessPointExchangeCommandDTO() {}

	public AccessPointExchangeCommandDTO(String accessPointId, String callerId, int requestId, BackendCommandType commandType, String newAccessPointId) {
		super(accessPointId, callerId, requestId, commandType);
		this.newAccessPointId = newAccessPointId;
	}

	public String getNewAccessPointId() {
		return newAccessPointId;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// A missing key leaves the new id null, while the old id is still read by the superclass.
		this.newAccessPointId = json.getString(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_EXCHANGE_ID);
	}

	@Override
	public JsonObject toJson() {
		JsonObject json = super.toJson();
		json.put(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_EXCHANGE_ID, this.newAccessPointId);
		return json;
	}

}
