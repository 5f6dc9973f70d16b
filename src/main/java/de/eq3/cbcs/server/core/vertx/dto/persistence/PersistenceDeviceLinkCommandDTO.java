/*
 * Persistence command that pairs two device channels. The first device and channel come from
 * PersistenceDeviceChannelCommandDTO, and the second pair is added under device2.id and
 * device2.channel. init and toJson run the superclass first, so one JSON object holds both pairs.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

public class PersistenceDeviceLinkCommandDTO extends PersistenceDeviceChannelCommandDTO {

    private String secondDeviceId;
    private int secondChannelIndex;

    public PersistenceDeviceLinkCommandDTO() {
        super();
    }

    public PersistenceDeviceLinkCommandDTO(PersistenceCommandType commandType, String deviceId, int channelIndex, String secondDeviceId, int secondChannelIndex) {
        super(commandType, deviceId, channelIndex);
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
        // device2.id has no default and stays null when absent. device2.channel falls back to 0
        // like the first channel, so {"device2.id":"B"} gives B with channel 0.
        this.secondDeviceId = json.getString("device2.id");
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
