/*
 * Adds the access point ID and device ID to a firmware update notification, both as plain strings
 * beside the parent's type key; each side runs the parent first, so a JSON object made by toJson
 * carries all three fields for init.
 */
package de.eq3.cbcs.server.core.vertx.dto.otau.notification;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;

import io.vertx.core.json.JsonObject;

/**
 * Firmware update notification about one device of an access point.
 */
public class OTAUGenericDeviceDTO extends OTAUBaseNotificationDTO {

    private String accessPointId;
    private String deviceId;

    /**
     * Leaves both IDs and the type null; init fills them from JSON.
     */
    public OTAUGenericDeviceDTO() {
        super();
    }

    public OTAUGenericDeviceDTO(OTAUNotificationType notificationType, String accessPointId, String deviceId) {
        super(notificationType);
        this.accessPointId = accessPointId;
        this.deviceId = deviceId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        this.accessPointId = json.getString(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID);
        this.deviceId = json.getString(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.put(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID, this.accessPointId);
        json.put(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID, this.deviceId);
        return json;
    }
}
