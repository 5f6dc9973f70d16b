/*
 * Adds the id of a replacing access point to an access point notification. The replaced access
 * point stays in the inherited accessPointId. It uses the same key for the new id as
 * AccessPointExchangeCommandDTO, so a command and its notification name the new access point
 * alike.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

import io.vertx.core.json.JsonObject;

/**
 * {@link AccessPointNotificationDTO} about the exchange of an access point for
 * a new one.
 */
public class AccessPointExchangeNotificationDTO extends AccessPointNotificationDTO {

    /**
     * Null after the no-argument constructor until init reads it.
     */
    private String newAccessPointId;

    /**
     * Public constructor.
     */
    public AccessPointExchangeNotificationDTO() {
        super();
    }

    public AccessPointExchangeNotificationDTO(final String accessPointId, final String callerId, final int requestId,
            final BackendNotificationType notificationType, final String newAccessPointId) {
        super(accessPointId, callerId, requestId, notificationType);
        this.newAccessPointId = newAccessPointId;
    }

    public String getNewAccessPointId() {
        return newAccessPointId;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // A missing key yields null, while the old id is still read by the superclass.
        this.newAccessPointId = json.getString(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_EXCHANGE_ID);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.put(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_EXCHANGE_ID, this.newAccessPointId);
        return json;
    }
}
