/*
 * Adds one parameter name to a device channel notification and carries it in JSON under the shared
 * parameter-name key. An instance is built either with the full constructor for sending through
 * toJson, or with the no-argument constructor followed by init when it is read from the event bus.
 * Both init and toJson call the parent first, so the inherited fields are read or written before
 * the parameter name.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

import io.vertx.core.json.JsonObject;

/**
 * {@link DeviceChannelNotificationDTO} that names one parameter of the channel
 * (UNKNOWN_PARAMETER, MISSING_NON_OPTIONAL_PARAMETER).
 */
public class DeviceChannelParameterNotificationDTO extends DeviceChannelNotificationDTO {

    private String parameterName;

    /**
     * Public constructor.
     */
    public DeviceChannelParameterNotificationDTO() {
        super();
    }

    public DeviceChannelParameterNotificationDTO(final String accessPointId, final String deviceId,
            final int channelIndex, final String callerId, final int requestId,
            final BackendNotificationType notificationType, final String parameterName) {
        super(accessPointId, deviceId, channelIndex, callerId, requestId, notificationType);
        this.parameterName = parameterName;
    }

    public String getParameterName() {
        return parameterName;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // getString gives null when the key is absent, so a message without a parameter name
        // leaves the field null and does not fail.
        this.parameterName = json.getString(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_PARAMETER_NAME);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        // The name is put into the object the parent built, so it sits at the same level as the
        // inherited keys.
        json.put(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_PARAMETER_NAME, this.parameterName);
        return json;
    }
}
