/*
 * Lists the listener codes carried in the low nibble of an inclusion request's operation-mode
 * byte, maps a code back to its constant, and groups the codes into cyclic and non-permanent
 * kinds.
 */
package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

public enum ListenerMode
{
	PERMANENT_LISTENER						(0),
	SINGLE_BURST_LISTENER					(1),
	TRIPLE_BURST_LISTENER					(3),
	EVENT_LISTENER							(4),
	EVENT_LISTENER_WITH_POWER_SAVE			(5),
	CYCLIC_LISTENER							(8),
	CYCLIC_AND_SINGLE_BURST_LISTENER	 	(9),
	CYCLIC_AND_TRIPLE_BURST_LISTENER		(11);
	
	private final byte value;

	private ListenerMode(int value)
	{
		this.value = (byte) value;
	}

	/**
	 * Create a listener mode based on the passed integer. Only the four least
	 * significant bits will be considered.
	 */
	public static ListenerMode getByValue(int value) throws InvalidEnumValueException
	{
		// Because of the mask, 0x1B selects 11, CYCLIC_AND_TRIPLE_BURST_LISTENER; codes with no
		// constant, such as 2, 6, 7, 10 or 12 to 15, throw.
		byte valueAsByte = (byte) (value & 0xf);

		for (ListenerMode contentType : values())
		{
			if (contentType.getValue() == valueAsByte)
			{
				return contentType;
			}
		}

		throw new InvalidEnumValueException("Unknown Listener Mode");
	}

	public byte getValue()
	{
		return value;
	}
	
	/**
	 * True only for CYCLIC_LISTENER, EVENT_LISTENER and EVENT_LISTENER_WITH_POWER_SAVE; the
	 * combined cyclic-and-burst modes return false.
	 */
	public boolean isNonPermanentListener()
	{
		if (equals(ListenerMode.CYCLIC_LISTENER))
		{
			return true;
		}
		else if (equals(ListenerMode.EVENT_LISTENER))
		{
			return true;
		}
		else if (equals(ListenerMode.EVENT_LISTENER_WITH_POWER_SAVE))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * True for codes 8, 9 and 11, the three whose code has bit 3 set.
	 */
	public boolean isCyclicListener()
	{
		if (equals(ListenerMode.CYCLIC_LISTENER))
		{
			return true;
		}
		else if (equals(ListenerMode.CYCLIC_AND_SINGLE_BURST_LISTENER))
		{
			return true;
		}
		else if (equals(ListenerMode.CYCLIC_AND_TRIPLE_BURST_LISTENER))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
