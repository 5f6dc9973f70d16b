package de.eq3.cbcs.protocol.hmip.icmp;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * The ICMP message type, the byte after the MAC header; the codes are those of
 * ICMPv6.
 */
public enum ICMPFrameType {
	DESTINATION_UNREACHABLE(0x01);

	private final byte value;

	private ICMPFrameType(int value) {
		this.value = (byte) value;
	}

	public static ICMPFrameType getByValue(int value) throws InvalidEnumValueException {
		for (ICMPFrameType frameType : values()) {
			if (frameType.getValue() == value) {
				return frameType;
			}
		}
		throw new InvalidEnumValueException(String.format("Unknown ICMP Frame Type: 0x%X", value));
	}

	public byte getValue() {
		return value;
	}
}
