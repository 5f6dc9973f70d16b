package de.eq3.cbcs.protocol.hmip.application;

/**
 * One device specific datum of a {@link DirectExecutionCommandFrame}: the type
 * byte is followed by {@link DirectExecutionDataType#getLength()} bytes of
 * command data.
 */
public class DirectExecutionData {

	private final DirectExecutionDataType type;
	private final byte[] commandData;

	public DirectExecutionData(DirectExecutionDataType type, byte[] commandData) {
		this.type = type;
		this.commandData = commandData;
	}

	public DirectExecutionDataType getType() {
		return type;
	}

	public byte[] getCommandData() {
		return commandData;
	}
}
