package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

public enum DirectExecutionActionType {
	UNLOCK(0x00),
	LOCK(0x01),
	EXECUTION_START(0x02),
	EXECUTION_STOP(0x03),
	SET_CONFIG_PENDING_LINK_PARTNER(0x04),					// set config pending link partner
	SET_WEEK_PROGRAM_TARGET_CHANNEL_LOCK(0x05),	// set week program target channel lock
	THERMOSTATIC_RADIATOR_VALVE(0x80),						// thermostatic radiator valve
	SMOKE_DETECTOR_EVENT(0x81),								// smoke detector event
	SMOKE_DETECTOR_COMMAND(0x82),								// smoke detector command
	ALARM_SIREN_COMMAND(0x83),									// alarm siren command
	FLOOR_HEATING_COMMAND_1(0x84),								// floor heating command 1
	FLOOR_HEATING_COMMAND_2(0x85),								// floor heating command 2
	EXECUTION_START_WITH_TWO_TARGET_LEVEL(0x86),		// start execution with two target-level
	DEVICE_SPECIFIC_7(0x87),										// device specific
	DEVICE_SPECIFIC_8(0x88),										// device specific 
	DEVICE_SPECIFIC_9(0x89),										// device specific
	DEVICE_SPECIFIC_A(0x8A),										// device specific
	DEVICE_SPECIFIC_B(0x8B),										// device specific
	DEVICE_SPECIFIC_C(0x8C),										// device specific
	DEVICE_SPECIFIC_D(0x8D),										// device specific
	DEVICE_SPECIFIC_E(0x8E),										// device specific
	DEVICE_SPECIFIC_F(0x8F);										// device specific
	
	private final byte value;
	
	private DirectExecutionActionType(int value) {
		this.value = (byte) value;
	}
	
	public static DirectExecutionActionType getByValue(int value) throws InvalidEnumValueException{
		for (DirectExecutionActionType contentType : DirectExecutionActionType.values()) {
			if (contentType.getValue() == value) {
				return contentType;
			}
		}
		throw new InvalidEnumValueException("Unknown Direct Execution Action Type");
	}

	public byte getValue() {
		return value;
	}

}
