/*
 * Defines the tags for device-specific values in a direct execution payload, each with the fixed
 * byte length that tells the parser how many bytes follow the tag. For example, ADDRESS is tag
 * 0x07 followed by 3 bytes.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

public enum DirectExecutionDataType {
	LOGIC(0x00,1),
	DURATION(0x01, 2),
	TEMPERATURE_SET_POINT(0x02, 1),
	PERIOD(0x03, 7),
	DIFFERENTIAL_TEMPERATURE(0x04, 1),
	UNSIGNED_INTEGER_16BIT(0x05, 2),
	ENUMERATION(0x06, 1),
	ADDRESS(0x07, 3),
	LEVEL(0x08, 1),
	FLAG_REGISTER_24(0x09, 3);
	
	private final byte value;
	private final int length;
	
	private DirectExecutionDataType(int value, int length) {
		this.value = (byte) value;
		this.length = length;
	}
	
	/**
	 * Matches exactly over tags 0x00 to 0x09; anything else throws.
	 */
	public static DirectExecutionDataType getByValue(int value) throws InvalidEnumValueException{
		for (DirectExecutionDataType contentType : DirectExecutionDataType.values()) {
			if (contentType.getValue() == value) {
				return contentType;
			}
		}
		throw new InvalidEnumValueException("Unknown Direct Execution Data Type");
	}

	public byte getValue() {
		return value;
	}

	public int getLength() {
		return length;
	}  
	
}
