package de.eq3.cbcs.lib.communicationadapter;

/**
 * The option byte of the wired low level MAC's TX command and RX event.
 */
public enum LowLevelMacOption {
	NONE((byte) 0x00);

	private final byte value;

	private LowLevelMacOption(byte value) {
		this.value = value;
	}

	public byte getValue() {
		return value;
	}

	/**
	 * @return the option with the value, or null for an unknown value
	 */
	public static LowLevelMacOption fromValue(byte value) {
		for (LowLevelMacOption option : values()) {
			if (option.value == value) {
				return option;
			}
		}
		return null;
	}
}
