package de.eq3.cbcs.protocol.hmip.mac;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Content of a frame after the MAC header: the low nibble of the first header
 * byte (mask 0x0F).
 */
public enum FrameContentType {
	HM_IP_APPLICATION(0x00),
	HM_IP_NETWORK_MANAGEMENT(0x01),
	HM_IP_ROUTE_MANAGEMENT(0x02),
	HM_IP_COMPRESSED_ICMP(0x03);

	private final byte value;

	private FrameContentType(int value) {
		this.value = (byte) value;
	}

	public static FrameContentType getByValue(int value) throws InvalidEnumValueException {
		for (FrameContentType contentType : values()) {
			if (contentType.getValue() == value) {
				return contentType;
			}
		}
		throw new InvalidEnumValueException(String.format("Unknown Frame Content Type: 0x%X", value));
	}

	public byte getValue() {
		return value;
	}
}
