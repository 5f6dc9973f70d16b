/*
 * Identifies the kind of link partner address from its type byte, and gives the length of the
 * serialised address.
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Type of a {@link LinkPartnerAddress}. The length is that of the serialised
 * address including its type byte.
 */
public enum LinkPartnerAddressType {
	/**
	 * The lengths count the type byte as well, so an HM address takes 4 bytes on the wire: 1 type
	 * byte and 3 address bytes.
	 */
	HM_ADDRESS(0x00, 1 + 3),
	IPV4_ADDRESS(0x01, 1 + 4),
	IPV6_ADDRESS(0x02, 1 + 16);

	private final byte value;
	private final int length;

	private LinkPartnerAddressType(int value, int length) {
		this.value = (byte) value;
		this.length = length;
	}

	public static LinkPartnerAddressType getByValue(int value) throws InvalidEnumValueException {
		for (LinkPartnerAddressType addressType : values()) {
			// The stored byte is widened to int for the comparison. Each code lies between 0 and
			// 2, so a byte read from a frame matches without masking.
			if (addressType.getValue() == value) {
				return addressType;
			}
		}
		throw new InvalidEnumValueException(String.format("Unknown Link Partner Address Type: 0x%X", value));
	}

	public byte getValue() {
		return value;
	}

	public int getLength() {
		return length;
	}
}
