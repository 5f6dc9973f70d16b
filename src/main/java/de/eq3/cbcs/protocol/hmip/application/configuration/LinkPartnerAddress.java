package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.util.Arrays;

/**
 * Address of a link partner. Serialised as the type byte followed by the
 * address ({@link LinkPartnerAddressType#getLength()} bytes in all).
 */
public class LinkPartnerAddress {

	private final LinkPartnerAddressType addressType;
	private byte[] address;

	public LinkPartnerAddress(LinkPartnerAddressType addressType) {
		this.addressType = addressType;
	}

	/**
	 * @param serialData
	 *            the serialised address as it is read from a frame: the type
	 *            byte followed by the address
	 */
	public LinkPartnerAddress(LinkPartnerAddressType addressType, byte[] serialData) {
		this.addressType = addressType;
		this.address = ByteArrayUtils.readToEnd(serialData, 1);
	}

	/**
	 * @return the partner that stands for the configuration of a device or
	 *         channel itself (no link): the HomeMatic IP address 000000
	 */
	public static LinkPartnerAddress getDeviceConfigurationLinkPartner() {
		return new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS, new byte[LinkPartnerAddressType.HM_ADDRESS.getLength()]);
	}

	public LinkPartnerAddressType getAddressType() {
		return addressType;
	}

	public byte[] getAddress() {
		return address;
	}

	public void setAddress(byte[] address) {
		this.address = address;
	}

	public byte[] getSerialData() {
		byte[] serialData = new byte[1 + address.length];
		serialData[0] = addressType.getValue();
		System.arraycopy(address, 0, serialData, 1, address.length);
		return serialData;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LinkPartnerAddress)) {
			return false;
		}
		LinkPartnerAddress other = (LinkPartnerAddress) obj;
		return addressType == other.addressType && Arrays.equals(address, other.address);
	}

	@Override
	public int hashCode() {
		return 31 * addressType.hashCode() + Arrays.hashCode(address);
	}
}
