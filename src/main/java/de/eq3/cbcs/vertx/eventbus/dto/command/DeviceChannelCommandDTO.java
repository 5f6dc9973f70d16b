/*
 * Extends the device command with a channel index, written under "device.channel" next to the
 * device and base fields handled by DeviceCommandDTO.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import io.vertx.core.json.JsonObject;

public class DeviceChannelCommandDTO extends DeviceCommandDTO {

	private int channelIndex;
	
	public DeviceChannelCommandDTO() {}

	public DeviceChannelCommandDTO(String accessPointId, String deviceId, int channelIndex, String callerId, int requestId, BackendCommandType commandType) {
		super(accessPointId, deviceId, callerId, requestId, commandType);
		this.channelIndex = channelIndex;
	}

	public int getChannelIndex() {
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex) {
		this.channelIndex = channelIndex;
	}
	
	@Override
	public void init(JsonObject json) {
		super.init(json);
		// A missing "device.channel" key yields 0, so after init an absent channel cannot be told
		// apart from channel 0.
		this.channelIndex = json.getInteger("device.channel", 0);
	}

	@Override
	public JsonObject toJson() {
		JsonObject json = super.toJson();
		json.put("device.channel", this.channelIndex);
		return json;
	}

}
