/*
 * Adds a list of devices to an access point notification. The list is copied when built, read as
 * an array of JSON objects with one new DeviceDTO per element, and written back as an array of
 * each device's own JSON. Callers see it only as an Iterable.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDTO;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * {@link AccessPointNotificationDTO} that carries devices of the access point
 * (device list, included, reincluded or ready for update).
 */
public class AccessPointDevicesNotificationDTO extends AccessPointNotificationDTO {

    /**
     * Starts empty, so a DTO made without arguments writes an empty array.
     */
    private List<DeviceDTO> deviceDTOs = new ArrayList<DeviceDTO>();

    /**
     * Public constructor.
     */
    public AccessPointDevicesNotificationDTO() {
        super();
    }

    public AccessPointDevicesNotificationDTO(final String accessPointId, final String callerId, final int requestId,
            final BackendNotificationType notificationType, final DeviceDTO deviceDTO) {
        // Wraps the one device in a list and hands it to the list constructor, so both
        // constructors store the same kind of list.
        this(accessPointId, callerId, requestId, notificationType, Collections.singletonList(deviceDTO));
    }

    public AccessPointDevicesNotificationDTO(final String accessPointId, final String callerId, final int requestId,
            final BackendNotificationType notificationType, final List<DeviceDTO> deviceDTOs) {
        super(accessPointId, callerId, requestId, notificationType);
        // Copies into a new ArrayList, so the caller's list, including the fixed one-element list
        // above, is not kept; a null list throws here.
        this.deviceDTOs = new ArrayList<DeviceDTO>(deviceDTOs);
    }

    /**
     * Returns the internal list itself as an Iterable, without a copy.
     */
    public Iterable<DeviceDTO> getDeviceDTOs() {
        return deviceDTOs;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // A missing key yields an empty list; each array element is cast to a JSON object, so an
        // element of any other kind throws.
        this.deviceDTOs = readList(json, CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_LIST, DeviceDTO::new);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_LIST, listToJson(this.deviceDTOs));
        return json;
    }
}
