/*
 * Extends the start-transaction command with a second device id and channel for linking two
 * devices. init and toJson call the parent first, so the base and caller fields are handled before
 * the two link fields are added.
 */
package de.eq3.cbcs.server.core.vertx.dto.ts;

import io.vertx.core.json.JsonObject;

public class TransactionSubsystemDynamicLinkCommandDTO extends TransactionSubsystemDynamicCommandDTO {
	
	private String secondDeviceId;
	
	private int secondChannelIndex;
	
	public TransactionSubsystemDynamicLinkCommandDTO() {
	}	
	
	/**
	 * @param accessPointId
	 * @param deviceId
	 * @param commandType
	 */
	public TransactionSubsystemDynamicLinkCommandDTO(String accessPointId, String deviceId, 
			TransactionSubsystemCommandType commandType,
			String callerId, int requestId, int channelIndex,
			String secondDeviceId, int secondChannelIndex)  {
		// The caller, request and first-channel values are stored by the parent, so only the two
		// second-device fields are set here.
		super(accessPointId, deviceId, commandType, callerId, requestId, channelIndex);	
		
		this.secondDeviceId = secondDeviceId;
		this.secondChannelIndex = secondChannelIndex;
	}
	
	public String getSecondDeviceId() {
		return secondDeviceId;
	}

	public void setSecondDeviceId(String secondDeviceId) {
		this.secondDeviceId = secondDeviceId;
	}

	public int getSecondChannelIndex() {
		return secondChannelIndex;
	}

	public void setSecondChannelIndex(int secondChannelIndex) {
		this.secondChannelIndex = secondChannelIndex;
	}
	
	@Override
	public void init(JsonObject jsonObject) {
		super.init(jsonObject);
		
		// "device2.id" has no default, so a message without it leaves secondDeviceId null, while a
		// missing "device2.channel" becomes 0.
		this.secondDeviceId = jsonObject.getString("device2.id");
		this.secondChannelIndex = jsonObject.getInteger("device2.channel", 0);

	}

	@Override
	public JsonObject toJson() {
		JsonObject jsonObject = super.toJson();
		
		// The keys match those read in init, so toJson output round-trips through init.
		jsonObject.put("device2.id", this.secondDeviceId);
		jsonObject.put("device2.channel", this.secondChannelIndex);
		
		return jsonObject;
	}
}
