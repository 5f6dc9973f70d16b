package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * This class represents a {@link DeviceNotificationDTO} that additional
 * contains a updatestate String.
 *
 */
public class DeviceUpdateStateNotificationDTO extends DeviceNotificationDTO {

    private String updateState;

    /**
     * Public constructor.
     */
    public DeviceUpdateStateNotificationDTO() {
        super();
    }

    /**
     * Public constructor.
     *
     * @param accessPointId
     *            the access point id
     * @param deviceId
     *            the device id
     * @param callerId
     *            the caller id
     * @param requestId
     *            the request id
     * @param notificationType
     *            the notification type
     * @param updateState
     *            the update state
     */
    public DeviceUpdateStateNotificationDTO(final String accessPointId,
            final String deviceId,
            final String callerId, final int requestId,
            final BackendNotificationType notificationType,
            final String updateState) {
        super(accessPointId, deviceId, callerId, requestId, notificationType);

        this.updateState = updateState;
    }

    /**
     * Get the update state.
     *
     * @return the update state
     */
    public String getUpdateState() {
        return updateState;
    }

    /**
     * Set the update state.
     *
     * @param updateState
     *            the update state
     */
    public void setUpdateState(final String updateState) {
        this.updateState = updateState;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);

        this.updateState = json.getString(
                "device.updatestate");
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();

        json.put("device.updatestate",
                this.updateState);

        return json;
    }
}
