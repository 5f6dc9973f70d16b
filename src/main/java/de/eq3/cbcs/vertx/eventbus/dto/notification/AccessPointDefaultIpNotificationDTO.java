/*
 * Adds the default IP address of the access point's radio module to an access point notification,
 * stored as a number. init and toJson first run the superclass chain and then handle this value
 * under its own key.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

import io.vertx.core.json.JsonObject;

/**
 * {@link AccessPointNotificationDTO} that carries the default IP address of the
 * access point's radio module (DEFAULT_IP_EVENT).
 */
public class AccessPointDefaultIpNotificationDTO extends AccessPointNotificationDTO {

    /**
     * Integer rather than int, so an absent value can stay null instead of becoming 0.
     */
    private Integer defaultIp;

    /**
     * Public constructor.
     */
    public AccessPointDefaultIpNotificationDTO() {
        super();
    }

    public AccessPointDefaultIpNotificationDTO(final String accessPointId, final String callerId, final int requestId,
            final BackendNotificationType notificationType, final Integer defaultIp) {
        super(accessPointId, callerId, requestId, notificationType);
        this.defaultIp = defaultIp;
    }

    public Integer getDefaultIp() {
        return defaultIp;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // A missing key yields null; a value that is not a number fails here.
        this.defaultIp = json.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_DEFAULT_IP);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        // A null value is written as a JSON null.
        json.put(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_DEFAULT_IP, this.defaultIp);
        return json;
    }
}
