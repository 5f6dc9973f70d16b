package de.eq3.cbcs.protocol.hmip.application.configuration;

/**
 * A link partner a device reports in a {@link ResponseLinkPartnerListFrame}:
 * the 3-byte HomeMatic IP address and the channel of the partner.
 */
public class ConfigurationLinkPartner {

	private final byte[] address;
	private final byte linkPartnerChannelNumber;

	public ConfigurationLinkPartner(byte[] address, byte linkPartnerChannelNumber) {
		this.address = address;
		this.linkPartnerChannelNumber = linkPartnerChannelNumber;
	}

	public byte[] getAddress() {
		return address;
	}

	public byte getLinkPartnerChannelNumber() {
		return linkPartnerChannelNumber;
	}
}
