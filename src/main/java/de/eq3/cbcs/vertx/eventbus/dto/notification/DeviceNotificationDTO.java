/*
 * Adds the device id to the access point notification fields. Several notifications in this
 * package extend it and call its init and toJson through super before handling their own fields,
 * so the device id travels in the same JSON object as theirs.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

import io.vertx.core.json.JsonObject;

/**
 * {@link AccessPointNotificationDTO} about one device of the access point.
 */
public class DeviceNotificationDTO extends AccessPointNotificationDTO {

    private String deviceId;

    /**
     * Public constructor.
     */
    public DeviceNotificationDTO() {
        super();
    }

    public DeviceNotificationDTO(final String accessPointId, final String deviceId, final String callerId,
            final int requestId, final BackendNotificationType notificationType) {
        super(accessPointId, callerId, requestId, notificationType);
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(final String deviceId) {
        // Lets a caller set or change the device id after construction, for example on an instance
        // made by the no-argument constructor.
        this.deviceId = deviceId;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // A missing device id leaves the field null; nothing here rejects it.
        this.deviceId = json.getString(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID, this.deviceId);
        return json;
    }
}
