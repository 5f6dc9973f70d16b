/*
 * Adds an error type string to an access point notification. init and toJson run the superclass
 * chain first, so the error type sits in one JSON object with the access point id and the base
 * notification fields.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

import io.vertx.core.json.JsonObject;

/**
 * {@link AccessPointNotificationDTO} that names the kind of error the access
 * point reported (ACCESS_POINT_ERROR).
 */
public class AccessPointErrorNotificationDTO extends AccessPointNotificationDTO {

    /**
     * Null after the no-argument constructor until init reads it.
     */
    private String errorType;

    /**
     * Public constructor.
     */
    public AccessPointErrorNotificationDTO() {
        super();
    }

    public AccessPointErrorNotificationDTO(final String accessPointId, final String callerId, final int requestId,
            final BackendNotificationType notificationType, final String errorType) {
        super(accessPointId, callerId, requestId, notificationType);
        this.errorType = errorType;
    }

    public String getErrorType() {
        return errorType;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // A missing key leaves the error type null.
        this.errorType = json.getString(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ERROR_TYPE);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        // A null error type is written as a JSON null.
        json.put(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ERROR_TYPE, this.errorType);
        return json;
    }
}
