package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A device's answer to a REQUEST_LINK_PARTNER_LIST. Payload after the type
 * byte: channel, a status byte ({@link #END_REACHED} when the list ends with
 * this frame, 0x7F the number of the last partner in this frame), then per
 * partner its 3-byte address and its channel.
 */
public class ResponseLinkPartnerListFrame extends ConfigurationFrame {

	private static final byte LAST_PARTNER_NUMBER = (byte) 0x7F;

	private boolean endReached;
	private byte lastPartnerNumber;
	private List<ConfigurationLinkPartner> configuredLinkPartners = new ArrayList<ConfigurationLinkPartner>();

	public ResponseLinkPartnerListFrame(ApplicationHeader header) {
		super(header);
		setRequestType(ConfigurationRequestType.RESPONSE_LINK_PARTNER_LIST);
	}

	public boolean isEndReached() {
		return endReached;
	}

	public void setEndReached(boolean endReached) {
		this.endReached = endReached;
	}

	public byte getLastPartnerNumber() {
		return lastPartnerNumber;
	}

	public void setLastPartnerNumber(byte lastPartnerNumber) {
		this.lastPartnerNumber = lastPartnerNumber;
	}

	public List<ConfigurationLinkPartner> getConfiguredLinkPartners() {
		return configuredLinkPartners;
	}

	@Override
	protected void parseContent(byte[] payload, int index) throws InvalidParameterLengthException {
		setChannelNumber(payload[index++]);
		endReached = (payload[index] & END_REACHED) != 0;
		lastPartnerNumber = (byte) (payload[index++] & LAST_PARTNER_NUMBER);
		while (index < payload.length) {
			configuredLinkPartners.add(new ConfigurationLinkPartner(ByteArrayUtils.readBytes(payload, index, 3), payload[index + 3]));
			index += 4;
		}
	}

	@Override
	protected void generateContent(ByteBuffer bb) {
		bb.put(getChannelNumber());
		bb.put((byte) ((endReached ? END_REACHED : 0) | lastPartnerNumber & LAST_PARTNER_NUMBER));
		for (ConfigurationLinkPartner linkPartner : configuredLinkPartners) {
			bb.put(linkPartner.getAddress());
			bb.put(linkPartner.getLinkPartnerChannelNumber());
		}
	}
}
