package de.eq3.cbcs.server.core.devicedescriptions;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;

/**
 * Key of a configuration read from a device: device, channel and link partner (device configuration link partner
 * and channel 0 for the configuration of the channel itself).
 */
public final class DeviceChannelConfigurationMapKey {

	/** the link partner channel of the configuration of the channel itself */
	private static final int DEVICE_CONFIGURATION_LINK_PARTNER_CHANNEL = 0;

	private final String deviceID;
	private final int channelIndex;
	private final LinkPartnerAddress linkPartnerAddress;
	private final int linkPartnerChannelIndex;

	/**
	 * Key of the configuration of the channel itself; equals the key built from the device's response to it.
	 */
	public DeviceChannelConfigurationMapKey(IDevice device, int channelIndex) {
		this(device.getID(), channelIndex, LinkPartnerAddress.getDeviceConfigurationLinkPartner(),
				DEVICE_CONFIGURATION_LINK_PARTNER_CHANNEL);
	}

	public DeviceChannelConfigurationMapKey(String deviceID, int channelIndex, LinkPartnerAddress linkPartnerAddress,
			int linkPartnerChannelIndex) {
		this.deviceID = deviceID;
		this.channelIndex = channelIndex;
		this.linkPartnerAddress = linkPartnerAddress;
		this.linkPartnerChannelIndex = linkPartnerChannelIndex;
	}

	public LinkPartnerAddress getLinkPartnerAddress() {
		return linkPartnerAddress;
	}

	public int getLinkPartnerChannelIndex() {
		return linkPartnerChannelIndex;
	}

	@Override
	public int hashCode() {
		return ((deviceID.hashCode() * 31 + channelIndex) * 31 + linkPartnerAddress.hashCode()) * 31 + linkPartnerChannelIndex;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DeviceChannelConfigurationMapKey)) {
			return false;
		}
		DeviceChannelConfigurationMapKey other = (DeviceChannelConfigurationMapKey) obj;
		return deviceID.equals(other.deviceID) && channelIndex == other.channelIndex
				&& linkPartnerAddress.equals(other.linkPartnerAddress) && linkPartnerChannelIndex == other.linkPartnerChannelIndex;
	}

	@Override
	public String toString() {
		return "DeviceChannelConfigurationMapKey [" + deviceID + ":" + channelIndex + ", linkPartnerChannel="
				+ linkPartnerChannelIndex + "]";
	}
}
