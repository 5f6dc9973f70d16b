/*
 * Adds one boolean to a device notification, telling whether configuration data is pending for the
 * device, and carries it through event bus JSON under a key private to this class.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * {@link DeviceNotificationDTO} telling whether configuration data is pending
 * for the device (DEVICE_CONFIGURATION_PENDING_CHANGED).
 */
public class DeviceConfigurationPendingNotificationDTO extends DeviceNotificationDTO {

    /**
     * One constant serves both init and toJson, so reading and writing always use the same key.
     */
    private static final String JSON_ELEMENT_CONFIGURATION_PENDING = "device.configuration.pending";

    private boolean configurationPending;

    /**
     * Public constructor.
     */
    public DeviceConfigurationPendingNotificationDTO() {
        super();
    }

    public DeviceConfigurationPendingNotificationDTO(final String accessPointId, final String deviceId,
            final String callerId, final int requestId, final BackendNotificationType notificationType,
            final boolean configurationPending) {
        super(accessPointId, deviceId, callerId, requestId, notificationType);
        this.configurationPending = configurationPending;
    }

    public boolean getConfigurationPending() {
        return configurationPending;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // A missing key reads as false, so a message without the flag reports that no
        // configuration is pending.
        this.configurationPending = json.getBoolean(JSON_ELEMENT_CONFIGURATION_PENDING, false);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        // The flag is written even when it is false, so a reader never has to fall back to the
        // default.
        json.put(JSON_ELEMENT_CONFIGURATION_PENDING, this.configurationPending);
        return json;
    }
}
