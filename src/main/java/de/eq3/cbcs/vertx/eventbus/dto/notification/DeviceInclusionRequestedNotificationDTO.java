/*
 * Attaches the requesting device's type and description objects to a device notification. init
 * builds both nested objects from their JSON sub-objects, and toJson puts each one's own JSON back
 * under the same keys. The two DTO classes handle their own fields; this class only places them.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDescDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceTypeDTO;

import io.vertx.core.json.JsonObject;

/**
 * {@link DeviceNotificationDTO} about a device that asks to join the access
 * point, with its type and description (DEVICE_INCLUSION_REQUESTED).
 */
public class DeviceInclusionRequestedNotificationDTO extends DeviceNotificationDTO {

    private DeviceTypeDTO typeDTO;
    private DeviceDescDTO descDTO;

    /**
     * Public constructor.
     */
    public DeviceInclusionRequestedNotificationDTO() {
        super();
    }

    public DeviceInclusionRequestedNotificationDTO(final String accessPointId, final String deviceId,
            final String callerId, final int requestId, final BackendNotificationType notificationType,
            final DeviceTypeDTO typeDTO, final DeviceDescDTO descDTO) {
        super(accessPointId, deviceId, callerId, requestId, notificationType);
        this.typeDTO = typeDTO;
        this.descDTO = descDTO;
    }

    public DeviceTypeDTO getTypeDTO() {
        return typeDTO;
    }

    public DeviceDescDTO getDescDTO() {
        return descDTO;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        this.typeDTO = new DeviceTypeDTO();
        // An absent type element is replaced by an empty object, so typeDTO is never null after
        // init. Its fields then take the defaults of DeviceTypeDTO.init, for example id 0 and
        // updatable false.
        this.typeDTO.init(json.getJsonObject(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_TYPE, new JsonObject()));
        this.descDTO = new DeviceDescDTO();
        // The description uses the same fallback: a missing element gives a DeviceDescDTO with
        // null texts and version 0.
        this.descDTO.init(json.getJsonObject(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_DESCR, new JsonObject()));
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        // Calls toJson on both nested objects, so an instance built by the full constructor with a
        // null type or description throws NullPointerException here. After init they are never
        // null.
        json.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_TYPE, this.typeDTO.toJson());
        json.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_DESCR, this.descDTO.toJson());
        return json;
    }
}
