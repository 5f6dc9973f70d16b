/*
 * Persistence command that names one channel of a device. The command type and device id come from
 * PersistenceDeviceCommandDTO, and the channel index is added under device.channel after the
 * superclass has handled its keys.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

public class PersistenceDeviceChannelCommandDTO extends PersistenceDeviceCommandDTO {

    private int channelIndex;

    public PersistenceDeviceChannelCommandDTO() {
        super();
    }


    public PersistenceDeviceChannelCommandDTO(PersistenceCommandType commandType, String deviceId, int channelIndex) {
        super(commandType, deviceId);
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
        // An absent key yields channel 0, so after init a missing index and an explicit 0 look the
        // same.
        this.channelIndex = json.getInteger("device.channel", 0);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.put("device.channel", this.channelIndex);
        return json;
    }
}
