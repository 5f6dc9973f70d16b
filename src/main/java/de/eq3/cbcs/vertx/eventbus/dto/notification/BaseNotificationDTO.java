/*
 * Holds the three fields every notification shares (caller id, request id and notification type)
 * and converts them to and from a Vert.x JsonObject under the keys "caller.id", "request.id" and
 * "notification.type". Subclasses call super.init and super.toJson first and then add their own
 * keys to the same object.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import io.vertx.core.json.JsonObject;

/**
 * Base notification carrying the caller id, the request id and the
 * notification type.
 */
public class BaseNotificationDTO extends AbstractDataTransferObject implements INotificationDTO {

    private String callerId;
    private int requestId;
    private BackendNotificationType notificationType;

    /**
     * Public constructor.
     */
    public BaseNotificationDTO() {
        super();
    }

    /**
     * Public constructor.
     * 
     * @param callerId
     *            the caller id.
     * @param requestId
     *            the request id.
     * @param notificationType
     *            the notification type.
     */
    public BaseNotificationDTO(final String callerId, final int requestId, final BackendNotificationType notificationType) {
        this.callerId = callerId;
        this.requestId = requestId;
        this.notificationType = notificationType;
    }

    @Override
    public String getCallerId() {
        return this.callerId;
    }

    @Override
    public void setCallerId(String callerId) {
        this.callerId = callerId;
    }

    @Override
    public int getRequestId() {
        return this.requestId;
    }

    @Override
    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    @Override
    public BackendNotificationType getNotificationType() {
        return this.notificationType;
    }

    @Override
    public void setNotificationType(BackendNotificationType notificationType) {
        this.notificationType = notificationType;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);

        // Missing keys fall back to fixed defaults: caller id "notset", request id -1 and the
        // UNKNOWN code -1, so init on an empty object yields a notification of type UNKNOWN.
        this.callerId = json.getString("caller.id", "notset");
        this.requestId = json.getInteger("request.id", -1);
        final int notificationTypeIntValue = json.getInteger("notification.type",
                Integer.valueOf(BackendNotificationType.UNKNOWN.getValue()));
        this.notificationType = BackendNotificationType.getByValue(notificationTypeIntValue);
    }

    @Override
    public JsonObject toJson() {
        final JsonObject json = super.toJson();

        json.put("caller.id", this.callerId);
        json.put("request.id", this.requestId);
        // Writes the numeric code, not the name. This needs notificationType to be non-null, which
        // holds after init because getByValue never returns null, but not after the no-arg
        // constructor alone.
        json.put("notification.type", this.notificationType.getValue());

        return json;
    }
}
