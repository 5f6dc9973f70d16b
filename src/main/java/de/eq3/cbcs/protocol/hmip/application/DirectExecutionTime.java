package de.eq3.cbcs.protocol.hmip.application;

/**
 * A duration of a {@link DirectExecutionCommandFrame} as it is sent: 2 bytes,
 * the time unit in the top 2 bits and the value in the lower 14 bits.
 */
public class DirectExecutionTime {

	private final byte[] serialData;

	public DirectExecutionTime(byte[] serialData) {
		this.serialData = serialData;
	}

	public byte[] getSerialData() {
		return serialData;
	}
}
