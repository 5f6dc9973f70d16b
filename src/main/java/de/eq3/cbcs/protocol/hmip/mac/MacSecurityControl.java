package de.eq3.cbcs.protocol.hmip.mac;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * MAC security of a frame, bits 0x30 of the first header byte. Enabled: a
 * 4-byte security number and a 4-byte integrity code follow the addresses;
 * enabled 2: 4 and 8 bytes.
 */
public enum MacSecurityControl {
	MAC_SECURITY_DISABLED(0),
	MAC_SECURITY_ENABLED(1),
	MAC_SECURITY_ENABLED_2(2);

	private final byte value;

	private MacSecurityControl(int value) {
		this.value = (byte) value;
	}

	public static MacSecurityControl getByValue(int value) throws InvalidEnumValueException {
		for (MacSecurityControl securityControl : values()) {
			if (securityControl.getValue() == value) {
				return securityControl;
			}
		}
		throw new InvalidEnumValueException(String.format("Unknown MAC Security Control: 0x%X", value));
	}

	public byte getValue() {
		return value;
	}
}
