package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * The key a device is included with, byte 0 of the payload of a
 * {@link DeviceInclusionAcceptFrame}. The codes are those of the flags the
 * device offers them with in its {@link DeviceInclusionRequestFrame}.
 */
public enum InclusionKeyMode
{
	VIA_DEVICE_MASTER_KEY	(0x01),
	VIA_DEVICE_LOCAL_KEY	(0x02),
	VIA_DEFAULT_KEY			(0x04);

	private final byte value;

	private InclusionKeyMode(int value)
	{
		this.value = (byte) value;
	}

	public static InclusionKeyMode getByValue(int value) throws InvalidEnumValueException
	{
		for (InclusionKeyMode keyMode : values())
		{
			if (keyMode.getValue() == value)
			{
				return keyMode;
			}
		}

		throw new InvalidEnumValueException("Unknown Inclusion Key Mode");
	}

	public byte getValue()
	{
		return value;
	}
}
