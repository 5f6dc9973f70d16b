package de.eq3.cbcs.protocol.hmip.application.otau;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Encapsulates the enum type for the status of a Homematic OTAU answer frame.
 * 
 * @see OTAUFrame
 */

public enum OTAUFrameAnswerStatusType {
	ACK(0x00),
	NAK(0x01),
	NAK_DATA_DOES_NOT_MATCH(0x02),
	NAK_MISSING_UPDATE_FRAME(0x03),
	NAK_BAD_SIGNATURE(0x04),
	TIMEOUT_DATA_FRAME(0x05),
	NOP(0x06),
	NAK_BUSY_MAC_CALCULATION(0x07);
	;

	
	/** Armored value of the enum value. */
	private final byte value;
	
	private OTAUFrameAnswerStatusType(int value){
		this.value =(byte) value;
	}
	
	/**
	 * Converts the numeric value of the type to the enum value.
	 *  
	 * @param value numeric value of the type.
	 * @return {@link OTAUFrameAnswerStatusType} the converted enum value.
	 * @throws InvalidEnumValueException no enum value for the given numeric value exists.
	 */
	public static OTAUFrameAnswerStatusType getByValue(int value) throws InvalidEnumValueException {
		for(OTAUFrameAnswerStatusType statusValue : values()) {
			if(statusValue.getValue() == value) {
				return statusValue;
			}
		}
		throw new InvalidEnumValueException("Unknown OTAU aswer frame status type");
	}
	
	/**
	 * returns the byte representation of this type. 
	 * @return the byte value.
	 */
	public byte getValue() {
		return value;
	}
}
