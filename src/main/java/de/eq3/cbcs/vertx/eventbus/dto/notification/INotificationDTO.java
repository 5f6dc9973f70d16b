/*
 * Lists what every backend notification offers: get and set for caller id, request id and
 * notification type, plus init and toJson to read the notification from event bus JSON and write
 * it back.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * Contract of the backend notifications published on
 * <code>backend.notification.hmip</code>.
 */
public interface INotificationDTO {

    String getCallerId();

    void setCallerId(String callerId);

    int getRequestId();

    void setRequestId(int requestId);

    BackendNotificationType getNotificationType();

    void setNotificationType(BackendNotificationType notificationType);

    void init(JsonObject json);

    JsonObject toJson();
}
