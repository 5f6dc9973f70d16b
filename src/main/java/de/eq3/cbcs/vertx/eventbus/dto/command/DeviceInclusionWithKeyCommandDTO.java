/*
 * Adds a binary key to a device command. In Vert.x JSON the bytes travel as a Base64 string: put
 * encodes the array and getBinary decodes it back. Reading and writing follow the inherited access
 * point and device fields.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

import io.vertx.core.json.JsonObject;

/**
 * Backend command that whitelists one device together with its local key
 * (INCLUSION_ONE_WITH_KEY).
 */
public class DeviceInclusionWithKeyCommandDTO extends DeviceCommandDTO {

	private byte[] inclusionKey;

	public DeviceInclusionWithKeyCommandDTO() {}

	public DeviceInclusionWithKeyCommandDTO(String accessPointId, String deviceId, String callerId, int requestId, BackendCommandType commandType, byte[] inclusionKey) {
		super(accessPointId, deviceId, callerId, requestId, commandType);
		// The array is stored without copying, so the caller and this DTO share it.
		this.inclusionKey = inclusionKey;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getInclusionKey() {
		return inclusionKey;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// A missing key yields null.
		this.inclusionKey = json.getBinary(CommonEventBusIdentifier.JSON_ELEMENT_INCLUSION_JD_KEY);
	}

	@Override
	public JsonObject toJson() {
		JsonObject json = super.toJson();
		json.put(CommonEventBusIdentifier.JSON_ELEMENT_INCLUSION_JD_KEY, this.inclusionKey);
		return json;
	}

}
