/*
 * Adds the raw bytes of a received response frame to the dynamic command's caller, request and
 * channel fields, under the frame data key.
 */
package de.eq3.cbcs.server.core.vertx.dto.ts;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;

import io.vertx.core.json.JsonObject;

/**
 * Carries a received configuration or link partner response frame to the
 * transaction subsystem
 */
public class TransactionSubsystemDynamicResponseCommandDTO extends TransactionSubsystemDynamicCommandDTO {

	private byte[] frameData;

	public TransactionSubsystemDynamicResponseCommandDTO() {}

	public TransactionSubsystemDynamicResponseCommandDTO(String accessPointId, String deviceId,
			TransactionSubsystemCommandType commandType, String callerId, int requestId, int channelIndex, byte[] frameData) {
		super(accessPointId, deviceId, commandType, callerId, requestId, channelIndex);

		this.frameData = frameData;
	}

	public byte[] getFrameData() {
		return frameData;
	}

	@Override
	public void init(JsonObject jsonObject) {
		super.init(jsonObject);

		// getBinary decodes the Base64 text in which a Vert.x JsonObject carries binary values; a
		// missing key gives null.
		this.frameData = jsonObject.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_FRAME_DATA);
	}

	@Override
	public JsonObject toJson() {
		JsonObject jsonObject = super.toJson();

		// The byte array becomes Base64 text when the object is encoded, which is why init reads
		// it with getBinary rather than getString.
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_FRAME_DATA, this.frameData);

		return jsonObject;
	}
}
