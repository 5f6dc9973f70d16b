package de.eq3.cbcs.protocol.hmip.application.otau;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Encapsulates the enum type for a Homematic OTAU frame sub type.
 * 
 * @see OTAUFrame
 */

public enum OTAUFrameType {
	UPDATE_INIT(0x00),
	UPDATE_DATA(0x01),
	UPDATE_DO(0x02),
	UPDATE_STATUS(0x03),
	UPDATE_CONTINUE(0x04),
	UPDATE_END(0x05),
	UNSOLICITED(0x0f);
	;

	
	/** Armored value of the enum value. */
	private final byte value;
	
	private OTAUFrameType(int value){
		this.value =(byte) value;
	}
	
	/**
	 * Converts the numeric value of the type to the enum value.
	 *  
	 * @param value numeric value of the type.
	 * @return {@link OTAUFrameType} the converted enum value.
	 * @throws InvalidEnumValueException no enum value for the given numeric value exists.
	 */
	public static OTAUFrameType getByValue(int value) throws InvalidEnumValueException {
		for(OTAUFrameType frameType : values()) {
			if(frameType.getValue() == value) {
				return frameType;
			}
		}
		throw new InvalidEnumValueException("Unknown OTAU frame type");
	}
	
	/**
	 * returns the byte representation of this type. 
	 * @return the byte value.
	 */
	public byte getValue() {
		return value;
	}
}
