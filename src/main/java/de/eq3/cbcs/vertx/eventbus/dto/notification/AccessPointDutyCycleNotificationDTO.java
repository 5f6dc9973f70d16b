package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * This class represents a {@link AccessPointNotificationDTO} that additional
 * contains a dutyCycleValue.
 *
 */
public class AccessPointDutyCycleNotificationDTO
        extends AccessPointNotificationDTO {

    private float dutyCycleValue;

    /**
     * Public constructor.
     */
    public AccessPointDutyCycleNotificationDTO() {
        super();
    }

    /**
     * Public constructor.
     *
     * @param accessPointId
     *            the access point id
     * @param callerId
     *            the caller id
     * @param requestId
     *            the request id
     * @param notificationType
     *            the notification type
     * @param dutyCycleValue
     *            the duty cycle value
     */
    public AccessPointDutyCycleNotificationDTO(final String accessPointId,
                                               final String callerId, final int requestId,
                                               final BackendNotificationType notificationType, final float dutyCycleValue) {
        super(accessPointId, callerId, requestId, notificationType);

        this.dutyCycleValue = dutyCycleValue;
    }

    /**
     * Get the duty cycle value.
     *
     * @return the duty cycle value
     */
    public float getDutyCycleValue() {
        return dutyCycleValue;
    }

    /**
     * Set the duty cycle value.
     *
     * @param dutyCycleValue
     *            the duty cycle value
     */
    public void setDutyCycleValue(final float dutyCycleValue) {
        this.dutyCycleValue = dutyCycleValue;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);

        this.dutyCycleValue = json.getFloat(
                "accesspoint.dutycycle",
                0f);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();

        json.put("accesspoint.dutycycle",
                this.dutyCycleValue);

        return json;
    }
}
