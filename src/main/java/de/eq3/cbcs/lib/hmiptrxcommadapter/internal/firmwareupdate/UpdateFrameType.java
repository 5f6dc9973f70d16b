package de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate;

/**
 * List of possible update frame types, based on the second byte of the frame with the frame type information.
 */
public enum UpdateFrameType
{
	FRAMETYPE_UPDATE((byte) 0x2f), // SEND
	FRAMETYPE_UPDATE_PART((byte) 0x2e), // SEND
	FRAMETYPE_RESPONSE((byte) 0x2d), // RECEIVED
	FRAMETYPE_INFO((byte) 0x2c), // RECEIVED
	FRAMETYPE_UPDATE_INIT((byte) 0x2a), // SEND
	FRAMETYPE_UPDATE_END((byte) 0x29), // SEND
	FRAMETYPE_BC((byte) 0x80); // Broadcast
	
	private byte frameType;
	
	UpdateFrameType(byte frameType)
	{
		this.frameType = frameType;
	}
	
	public byte getValue()
	{
		return this.frameType;
	}
	
	public static UpdateFrameType fromValue(byte b)
	{
		UpdateFrameType[] frameTypes = UpdateFrameType.values();
		for (UpdateFrameType updateFrameType : frameTypes)
		{
			if (updateFrameType.getValue() == b) return updateFrameType;
		}
		
		return null;
	}
}
