package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import java.nio.ByteBuffer;

/**
 * The last message sent on a CommunicationData and the subsystem it went to.
 */
public class Command {

	/** Fits the largest command but update frames, for which the bootloader enlarges it */
	private static final int DEFAULT_CAPACITY = 256;

	private ByteBuffer message;

	private byte subsystem = SubsystemType.SUBSYSTEM_NOT_AVAILABLE;

	public Command() {
		generateMessageBuffer(DEFAULT_CAPACITY);
	}

	public ByteBuffer getMessage() {
		return message;
	}

	public void generateMessageBuffer(int capacity) {
		message = ByteBuffer.allocate(capacity);
	}

	public byte getSubsystem() {
		return subsystem;
	}

	public void setSubsystem(byte subsystem) {
		this.subsystem = subsystem;
	}
}
