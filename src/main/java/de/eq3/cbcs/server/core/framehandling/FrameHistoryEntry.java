package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

/**
 * Represents a received frame's essential data to check for duplicates within a specific time frame
 */
public class FrameHistoryEntry {
	/** sequence number in application message */
	private final int sequenceNumber;
	/** time the message was received */
	private final long timestamp;
	/** frame type stored meanwhile for compatibility where frame types are compared */
	private final HomeMaticIPFrameType frameType;
	/** flag for piggyed responses */
	private final boolean response;

	/**
	 * Create a new instance of {@link FrameHistoryEntry}
	 * 
	 * @param sequenceNumber
	 *          sequence number in application message
	 * @param frameType
	 *          frame type stored meanwhile for compatibility where frame types are compared
	 * @param response
	 *          flag indicating whether the message contains any info about a response
	 * @param timestamp
	 *          time the message was received
	 */
	public FrameHistoryEntry(final int sequenceNumber, final HomeMaticIPFrameType frameType, final boolean response,
			final long timestamp) {
		this.sequenceNumber = sequenceNumber;
		this.frameType = frameType;
		this.response = response;
		this.timestamp = timestamp;
	}

	/**
	 * Receive the message's sequence number
	 * 
	 * @return Application sequence number
	 */
	public int getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * Time when the message was received
	 * 
	 * @return Timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Get the message's frame type
	 * 
	 * @return Frame type
	 */
	public HomeMaticIPFrameType getFrameType() {
		return frameType;
	}

	/**
	 * Signals whether this message contains any info about a "piggyacked" response
	 * 
	 * @return true if message contains any info about a "piggyacked" response
	 */
	public boolean isResponse() {
		return response;
	}

	/**
	 * Checks if the given message would be a duplicate of this one
	 * 
	 * @param otherSequenceNumber
	 *          Sequence number of second message
	 * @param otherFrameType
	 *          frame type of second message
	 * @param otherIsResponse
	 *          signals whether this message contains any info about a "piggyacked" response
	 * @return true if message is a duplicate
	 */
	public boolean isDuplicate(final int otherSequenceNumber, final HomeMaticIPFrameType otherFrameType,
			final boolean otherIsResponse) {
		// if all those three properties match the message may be considered a duplicate
		if (this.sequenceNumber == otherSequenceNumber && this.frameType.equals(otherFrameType)
				&& this.response == otherIsResponse) {
			return true;
		} else {
			return false;
		}
	}
}
