package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

/**
 * Status codes of the wired low level MAC's response.
 */
public enum LowLevelMacResponseType {
	ERROR((byte) 0), ACK((byte) 1), BUSY((byte) 2), INVALID_INPUT((byte) 3), ABORT((byte) 4), TRX_BUSY((byte) 5),
	CCA_FAILED((byte) 6), UNKNOWN((byte) -1);

	private final byte value;

	private LowLevelMacResponseType(byte value) {
		this.value = value;
	}

	/**
	 * @return the type with the code, UNKNOWN for an unknown code
	 */
	public static LowLevelMacResponseType fromValue(byte value) {
		for (LowLevelMacResponseType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		return UNKNOWN;
	}
}
