/*
 * Maps the one-byte frame type that follows the MAC header in network-management frames to its
 * constants.
 */
package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

public enum NetworkManagementFrameType
{
	DEVICE_INCLUSION_REQUEST 		(0x10),
	DEVICE_INCLUSION_ACCEPT 		(0x20),
	DEVICE_INCLUSION_CONFIRMATION (0x30),
	PAIRING_CONFIRMATION 			(0x40),
	DEVICE_EXCLUDE_REQUEST 		(0xF0),
	DEVICE_EXCLUDE_READY 			(0xF1),
	DEVICE_EXCLUDE_CONCLUDE 		(0xF2);
	
	
	private final byte value;

	private NetworkManagementFrameType(int value)
	{
		this.value = (byte) value;
	}

	/**
	 * value is compared with the stored byte widened to int, so the high codes match only as
	 * signed bytes: data[index] holding 0xF0 finds DEVICE_EXCLUDE_REQUEST, while the int 240
	 * throws.
	 */
	public static NetworkManagementFrameType getByValue(int value) throws InvalidEnumValueException
	{
		for (NetworkManagementFrameType contentType : values())
		{
			if (contentType.getValue() == value)
			{
				return contentType;
			}
		}

		throw new InvalidEnumValueException("Unknown Network Management Frame Type");
	}

	public byte getValue()
	{
		return value;
	}
}
