/*
 * Lists access points in a notification that extends BaseNotificationDTO directly, so it carries
 * no single access point id. The list is copied when built, read as an array with one new
 * AccessPointDTO per element, and written back as an array of each element's JSON.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import de.eq3.cbcs.vertx.eventbus.dto.objects.AccessPointDTO;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Notification that lists the access points of the server
 * (RESPONSE_ACCESSPOINT_LIST).
 */
public class AccessPointListNotificationDTO extends BaseNotificationDTO {

    /**
     * Starts empty, so a DTO made without arguments writes an empty array.
     */
    private List<AccessPointDTO> accessPointDTOs = new ArrayList<AccessPointDTO>();

    /**
     * Public constructor.
     */
    public AccessPointListNotificationDTO() {
        super();
    }

    public AccessPointListNotificationDTO(final String callerId, final int requestId,
            final BackendNotificationType notificationType, final List<AccessPointDTO> accessPointDTOs) {
        super(callerId, requestId, notificationType);
        // Copies the caller's list; a null list throws here.
        this.accessPointDTOs = new ArrayList<AccessPointDTO>(accessPointDTOs);
    }

    /**
     * Returns the internal list itself as an Iterable, without a copy.
     */
    public Iterable<AccessPointDTO> getAccessPointDTOs() {
        return accessPointDTOs;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // A missing key yields an empty list; an array element that is not a JSON object throws.
        this.accessPointDTOs = readList(json, CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_LIST, AccessPointDTO::new);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.put(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_LIST, listToJson(this.accessPointDTOs));
        return json;
    }
}
