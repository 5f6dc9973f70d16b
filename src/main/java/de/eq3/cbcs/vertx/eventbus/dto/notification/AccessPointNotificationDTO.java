/*
 * Adds the id of one access point to the base notification fields and is the common parent of the
 * access point notifications. Unlike the command DTOs, the id also has a setter, so it can be
 * changed after construction or after init. Fields are read and written after the superclass ones.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

import io.vertx.core.json.JsonObject;

/**
 * Notification about one access point (replies such as ACK, NAK or TIMEOUT and
 * access point events).
 */
public class AccessPointNotificationDTO extends BaseNotificationDTO {

    private String accessPointId;

    /**
     * Public constructor.
     */
    public AccessPointNotificationDTO() {
        // Leaves the id null until init or the setter fills it.
        super();
    }

    public AccessPointNotificationDTO(final String accessPointId, final String callerId, final int requestId,
            final BackendNotificationType notificationType) {
        super(callerId, requestId, notificationType);
        this.accessPointId = accessPointId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    /**
     * A later init overwrites a value set here.
     */
    public void setAccessPointId(final String accessPointId) {
        this.accessPointId = accessPointId;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // A missing key yields null.
        this.accessPointId = json.getString(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.put(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID, this.accessPointId);
        return json;
    }
}
