package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * This class represents a {@link DeviceNotificationDTO} that additional
 * includes a channel index.
 *
 */
public class DeviceChannelNotificationDTO extends DeviceNotificationDTO {

    private int channelIndex;

    /**
     * Public constructor.
     */
    public DeviceChannelNotificationDTO() {
        super();
    }

    /**
     * Public constructor.
     *
     * @param accessPointId
     *            the access point id
     * @param deviceId
     *            the device id
     * @param channelIndex
     *            the channel index
     * @param callerId
     *            the caller id
     * @param requestId
     *            the request id
     * @param notificationType
     *            the notification type
     */
    public DeviceChannelNotificationDTO(final String accessPointId,
            final String deviceId,
            final int channelIndex, final String callerId,
            final int requestId, final BackendNotificationType notificationType) {
        super(accessPointId, deviceId, callerId, requestId, notificationType);

        this.channelIndex = channelIndex;
    }

    /**
     * Get the channel index.
     *
     * @return the channel index
     */
    public int getChannelIndex() {
        return channelIndex;
    }

    /**
     * Set the channel index.
     *
     * @param channelIndex
     *            the channel index
     */
    public void setChannelIndex(int channelIndex) {
        this.channelIndex = channelIndex;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);

        this.channelIndex = json.getInteger(
                "device.channel", 0);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();

        json.put("device.channel",
                this.channelIndex);

        return json;
    }
}
