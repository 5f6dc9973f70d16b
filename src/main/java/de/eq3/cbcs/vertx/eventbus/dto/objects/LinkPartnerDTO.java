/*
 * Names one link partner by device id and channel index and converts them to and from event bus
 * JSON, reusing the shared device-id and channel-index keys.
 */
package de.eq3.cbcs.vertx.eventbus.dto.objects;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;
import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

import io.vertx.core.json.JsonObject;

/**
 * One link partner (device and channel) of a device channel.
 */
public class LinkPartnerDTO extends AbstractDataTransferObject {

	private String linkPartnerId;
	private int channelIndex;

	public LinkPartnerDTO() {}

	public LinkPartnerDTO(String linkPartnerId, int channelIndex) {
		this.linkPartnerId = linkPartnerId;
		this.channelIndex = channelIndex;
	}

	public String getLinkPartnerId() {
		return linkPartnerId;
	}

	public int getChannelIndex() {
		return channelIndex;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// The partner's id is stored under the plain device-id key, so in JSON it looks like any
		// other device id.
		this.linkPartnerId = json.getString(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID);
		// A missing channel index reads as 0, which cannot be told apart from a real channel 0.
		this.channelIndex = json.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_CHANNEL_INDEX, 0);
	}

	@Override
	public JsonObject toJson() {
		JsonObject json = super.toJson();
		json.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID, this.linkPartnerId);
		json.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_CHANNEL_INDEX, this.channelIndex);
		return json;
	}
}
