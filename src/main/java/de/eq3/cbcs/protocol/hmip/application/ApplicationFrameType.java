/*
 * Lists the application frame types, each tied to the code held in the low six bits of the
 * application header's first byte. getByValue turns a received code into a constant and getValue
 * gives the code to write.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

public enum ApplicationFrameType {
	CONFIGURATION(1),							// configuration
	ANSWER(2),										// Answer
	STATUS(5),										// status
	DIRECT_EXECUTION_COMMAND(6),			// direct execution
	UNCONDITIONAL_SWITCH_COMMAND(8),		// unconditional switch
	CONDITIONAL_SWITCH_COMMAND(9),		// conditional switch
	LEVEL_COMMAND(10),							// Level
	HEATING_CONTROLLER_MODE(14),				// heating controller mode
	SERVICE(32),									// service
	STATUS_REQUEST(33),							// status request
	SIMMULATION(34),								// Simulation
	TIME_INFO(35),									// time information
	OTAU_COMMAD(63);								// OTAU control command
	
	
	private final byte value;
	
	private ApplicationFrameType(int value) {
		this.value = (byte) value;
	}
	
	/**
	 * Matches exactly. Every code is below 0x40, so a value masked with 0x3F can match. Any other
	 * code throws InvalidEnumValueException, with the code shown in hex.
	 */
	public static ApplicationFrameType getByValue(int value) throws InvalidEnumValueException{
		for (ApplicationFrameType contentType : ApplicationFrameType.values()) {
			if (contentType.getValue() == value) {
				return contentType;
			}
		}
		throw new InvalidEnumValueException(String.format("Unknown Application Frame Type: 0x%X", value));
	}

	public byte getValue() {
		return value;
	}
}
