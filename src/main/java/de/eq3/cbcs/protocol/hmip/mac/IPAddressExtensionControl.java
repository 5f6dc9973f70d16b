package de.eq3.cbcs.protocol.hmip.mac;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Which IP addresses follow the MAC addresses of a routed frame (see
 * {@link MacHeader}), bits 0x78 of the second header byte, in the order of
 * declaration from 0 on.
 */
public enum IPAddressExtensionControl {
	SINGLE_HOP(0),
	FIRST_ROUTED(1),
	IN_PATH(2),
	LAST_ROUTED(3),
	FIRST_ROUTED_IP6(4),
	IN_PATH_TO_IP6(5),
	IN_PATH_FROM_IP6(6),
	LAST_ROUTED_IP6(7),
	FIRST_ROUTED_IP4(8),
	IN_PATH_TO_IP4(9),
	IN_PATH_FROM_IP4(10),
	LAST_ROUTED_IP4(11);

	private final byte value;

	private IPAddressExtensionControl(int value) {
		this.value = (byte) value;
	}

	public static IPAddressExtensionControl getByValue(int value) throws InvalidEnumValueException {
		for (IPAddressExtensionControl extensionControl : values()) {
			if (extensionControl.getValue() == value) {
				return extensionControl;
			}
		}
		throw new InvalidEnumValueException(String.format("Unknown IP Address Extension Control: 0x%X", value));
	}

	public byte getValue() {
		return value;
	}
}
