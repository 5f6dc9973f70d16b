package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

/**
 * Sequence number of the messages to one subsystem; the module echoes it in its response.
 */
public class SequenceCounter {

	private byte counter;

	/** Counts on, wrapping at 8 bits. */
	public void inkrementCounter() {
		counter++;
	}

	public byte getCounter() {
		return counter;
	}
}
