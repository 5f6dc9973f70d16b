package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

public enum StatusDataType {
	TEMPERATURE(				0x00, 2),    	// temperature
	TEMPERATURE_HUMIDITY(	0x01, 3),			// temperature and humidity
	LEVEL(						0x02, 1),			// level
	OPERATING_VOLTAGE(		0x03, 1),			// Operating voltage
	HEATING_CONTROLLER_STATE(0x04, 3),			// heating controller state
	VALVE_STATE(				0x05, 1),			// Valve state
	ERROR_CODE(				0x06, 1),			// Error code
	LEVEL_WITH_PROFILE(		0x07, 2),    	// Level with profile
	BINARY_WITH_PROFILE(		0x08, 1),			// binary with profile
	ENERGY_METER(				0x09, 10),  	// energy meter
	BINARY_GROUP(				0x0A, 4),    	// binary group
	SMOKE_DETECTOR_STATE(	0x0B, 1),   	// smoke detector state
	TIME_OF_OPERATION(		0x0C, 2),    	// time of operation
	BINARY(						0x0D, 1),   	// binary
	PERIOD(						0x0E, 7),   	// period
	ILLUMINATION(				0x0F, 2),    	// illumination
	ILLUMINATION_WITH_MORE_DATA(0x10, 4),   // illumination with more data
	RAINFALL(					0x11, 2),    	// rain
	WIND(							0x12, 3),     	// wind
	COUNTER_VALUE(				0x13, 1),   	// digital countervalue
	SPEED(						0x14, 2),    	// speed
	TWO_LEVEL_WITH_PROFILE(	0x15, 3),    	// two Level with profile
	FLAG_REGISTER_24(			0x16, 3),			// flag register | 24 bit
	INPUT_STATUS_BINARY_GROUP(0x17,1),        //Input status binary group
	EXTENSION(					0xFF,0x00);
	
	private static final int DATA_TYPE_MASK = 0xFF;
	private final byte value;
	private final int length;
	
	private StatusDataType(int value, int dataLength) {
		this.value = (byte) value;
		this.length = dataLength;
	}

	public static StatusDataType getByValue(int value) throws InvalidEnumValueException{
		value = value & DATA_TYPE_MASK;
		for (StatusDataType contentType : StatusDataType.values()) {
			if ((contentType.getValue() & DATA_TYPE_MASK) == value) {
				return contentType;
			}
		}
		throw new InvalidEnumValueException("Unknown Status Data Type");
	}

	public byte getValue() {
		return value;
	}

	public int getDataLength() {
		return length;
	}
}
