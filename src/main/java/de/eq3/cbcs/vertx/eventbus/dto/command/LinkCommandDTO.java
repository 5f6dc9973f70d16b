/*
 * Adds a second device id and channel, under "device2.id" and "device2.channel", to the first
 * device and channel inherited from DeviceChannelCommandDTO. BackendCommandType uses it for
 * creating and removing links, for link config queries and for cloning a device config. init and
 * toJson run the parent steps first, so the first device's keys are handled before the second's.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import io.vertx.core.json.JsonObject;

public class LinkCommandDTO extends DeviceChannelCommandDTO {
	
	private String secondDeviceId;
	private int secondChannelIndex;
	
	public LinkCommandDTO() {}
	
	public LinkCommandDTO(String accessPointId, String deviceId, int channelIndex, String callerId, int requestId, BackendCommandType commandType, String secondDeviceId, int secondChannelIndex) {
		super(accessPointId, deviceId, channelIndex, callerId, requestId, commandType);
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
	public void init(JsonObject json) {
		super.init(json);
		// Unlike the channel, the second device id has no default and stays null when the key is
		// absent.
		this.secondDeviceId = json.getString("device2.id");
		// A missing "device2.channel" key reads as 0, the same default as the first channel.
		this.secondChannelIndex = json.getInteger("device2.channel", 0);
	}
	
	@Override
	public JsonObject toJson() {
		JsonObject json = super.toJson();
		json.put("device2.id", this.secondDeviceId);
		json.put("device2.channel", this.secondChannelIndex);
		return json;
	}

}
