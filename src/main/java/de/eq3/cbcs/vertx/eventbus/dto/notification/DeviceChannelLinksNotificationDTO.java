/*
 * Adds the link partners of a device channel to a channel notification. The list is copied when
 * built, read as an array with one new LinkPartnerDTO per element, and written back as an array of
 * each partner's JSON, after the inherited access point, device and channel fields.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import de.eq3.cbcs.vertx.eventbus.dto.objects.LinkPartnerDTO;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link DeviceChannelNotificationDTO} that lists the link partners of the
 * channel (RESPONSE_LINK_LIST).
 */
public class DeviceChannelLinksNotificationDTO extends DeviceChannelNotificationDTO {

    /**
     * Starts empty, so a DTO made without arguments writes an empty array.
     */
    private List<LinkPartnerDTO> linkPartnerDTOs = new ArrayList<LinkPartnerDTO>();

    /**
     * Public constructor.
     */
    public DeviceChannelLinksNotificationDTO() {
        super();
    }

    public DeviceChannelLinksNotificationDTO(final String accessPointId, final String deviceId, final int channelIndex,
            final String callerId, final int requestId, final BackendNotificationType notificationType,
            final List<LinkPartnerDTO> linkPartnerDTOs) {
        super(accessPointId, deviceId, channelIndex, callerId, requestId, notificationType);
        // Copies the caller's list, so the caller's later edits do not reach this DTO; a null list
        // throws here.
        this.linkPartnerDTOs = new ArrayList<LinkPartnerDTO>(linkPartnerDTOs);
    }

    /**
     * Returns the internal list itself as an Iterable, without a copy.
     */
    public Iterable<LinkPartnerDTO> getLinkPartnerDTOs() {
        return linkPartnerDTOs;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // A missing key yields an empty list; each element must be a JSON object or the cast
        // throws.
        this.linkPartnerDTOs = readList(json, CommonEventBusIdentifier.JSON_ELEMENT_LINK_LIST, LinkPartnerDTO::new);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        // Writes an empty array, not null, when there are no partners.
        json.put(CommonEventBusIdentifier.JSON_ELEMENT_LINK_LIST, listToJson(this.linkPartnerDTOs));
        return json;
    }
}
