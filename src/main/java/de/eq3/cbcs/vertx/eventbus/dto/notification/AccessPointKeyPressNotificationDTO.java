package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * This class represents a {@link AccessPointNotificationDTO} that additional
 * contains a keypress type.
 *
 */
public class AccessPointKeyPressNotificationDTO extends AccessPointNotificationDTO {

    private byte keyPressType;

    /**
     * Public constructor.
     */
    public AccessPointKeyPressNotificationDTO() {
        super();
    }

    /**
     * Public constructor.
     *
     * @param accessPointId
     *            the access point id
     * @param callerId
     *            the caller id
     * @param requestId
     *            the request id
     * @param notificationType
     *            the notification type
     * @param keyPressType
     *            the key press type
     */
    public AccessPointKeyPressNotificationDTO(final String accessPointId,
            final String callerId, final int requestId,
            final BackendNotificationType notificationType,
            final byte keyPressType) {
        super(accessPointId, callerId, requestId, notificationType);

        this.keyPressType = keyPressType;
    }

    /**
     * Get the key press type.
     *
     * @return the key press type
     */
    public byte getKeyPressType() {
        return keyPressType;
    }

    /**
     * Set the key press type.
     *
     * @param keyPressType
     *            the key press type
     */
    public void setKeyPressType(final byte keyPressType) {
        this.keyPressType = keyPressType;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);

        this.keyPressType = json.getInteger(
                "accesspoint.keypresstype", 0).byteValue();
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();

        json.put("accesspoint.keypresstype",
                this.keyPressType);

        return json;
    }
}
