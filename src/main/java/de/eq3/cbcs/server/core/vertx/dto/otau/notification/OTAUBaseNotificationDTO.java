/*
 * Maps a firmware update notification type to and from JSON: toJson adds the type's enum name
 * under the notification key to the parent's JSON, and init reads it back after the parent has
 * read its own fields.
 */
package de.eq3.cbcs.server.core.vertx.dto.otau.notification;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import io.vertx.core.json.JsonObject;

/**
 * Base of the messages on <code>firmware.update.notification</code>.
 */
public class OTAUBaseNotificationDTO extends AbstractDataTransferObject {

    /**
     * Stays null after the no-argument constructor until init sets it.
     */
    private OTAUNotificationType notificationType;

    public OTAUBaseNotificationDTO() {
        super();
    }

    public OTAUBaseNotificationDTO(OTAUNotificationType notificationType) {
        super();
        this.notificationType = notificationType;
    }

    public OTAUNotificationType getNotificationType() {
        return notificationType;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        this.notificationType = OTAUNotificationType.getByValue(json.getString(EventBusObjectIdentifier.JSON_ELEMENT_FIRMWARE_UPDATE_NOTIFICATION));
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        // The type must be set by now, as name() is called on it here.
        json.put(EventBusObjectIdentifier.JSON_ELEMENT_FIRMWARE_UPDATE_NOTIFICATION, this.notificationType.name());
        return json;
    }
}
