/*
 * Carries a start-transaction command as a JSON-convertible object: it adds a caller id, request
 * id and channel index to the base command fields, reads them from a JsonObject in init and writes
 * them back in toJson, each time after the base class has handled its own keys.
 */
package de.eq3.cbcs.server.core.vertx.dto.ts;

import io.vertx.core.json.JsonObject;

/**
 * Command to start a transaction
 */
public class TransactionSubsystemDynamicCommandDTO extends TransactionSubsystemBaseCommandDTO {

	private String callerId;
	
	private int requestId;
	
	private int channelIndex;
	
	public TransactionSubsystemDynamicCommandDTO() {}
	
	/**
	 * @param accessPointId
	 * @param deviceId
	 * @param commandType
	 */
	public TransactionSubsystemDynamicCommandDTO(String accessPointId, String deviceId, 
			TransactionSubsystemCommandType commandType, String callerId, int requestId, int channelIndex) {
		super(accessPointId, deviceId, commandType);
		
		this.callerId = callerId;
		this.requestId = requestId;
		this.channelIndex = channelIndex;
	}

	public String getCallerId() {
		return callerId;
	}

	public void setCallerId(String callerId) {
		this.callerId = callerId;
	}

	public int getRequestId() {
		return requestId;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}

	public int getChannelIndex() {
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex) {
		this.channelIndex = channelIndex;
	}

	@Override
	public void init(JsonObject jsonObject) {
		// The base fields must be read first, since this override only fills the three fields of
		// this class.
		super.init(jsonObject);
		
		// Missing keys fall back to defaults: no "caller.id" gives "notset", no "request.id" gives
		// -1 and no "device.channel" gives 0.
		this.callerId = jsonObject.getString("caller.id", "notset");
		this.requestId = jsonObject.getInteger("request.id", -1);
		this.channelIndex = jsonObject.getInteger("device.channel", 0);

	}

	@Override
	public JsonObject toJson() {
		JsonObject jsonObject = super.toJson();
		
		// These keys are the same as those read in init, so toJson output can be passed back
		// through init.
		jsonObject.put("caller.id", this.callerId);
		jsonObject.put("request.id", this.requestId);
		jsonObject.put("device.channel", this.channelIndex);
		
		return jsonObject;
	}
	
	
}
