/*
 * Maps the one-byte command codes of the wired low-level MAC subsystem to enum constants and back;
 * fromValue scans all constants linearly and returns null for any unlisted byte.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

public enum LowLevelMacCommand {

	RESPONSE((byte) 0x01),
	GET_TIME_STAMP((byte) 0x02),
	TX_WITH_RX_MODE_SET((byte) 0x03),
	RX_MODE_DEFAULT((byte) 0x04),
	RX_EVENT((byte) 0x05),
	TX((byte) 0x06),
	GET_HM_SERIAL_NUMBER((byte) 0x07),
	GET_HM_DEFAULT_RADIO_ADDRESS((byte) 0x08);
	

	private byte command;
	
	private LowLevelMacCommand(byte command) {
		this.command = command;
	}
	
	public byte getValue() {
		return command;
	}

	public static LowLevelMacCommand fromValue(byte b) {
		for (LowLevelMacCommand llmc : LowLevelMacCommand.values()) {
			if (llmc.getValue() == b) {
				return llmc;
			}
		}
		return null;
	}

}
