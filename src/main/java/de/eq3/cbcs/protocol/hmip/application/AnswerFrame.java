/*
 * Holds the answer type of an application answer frame and converts it to and from a one-byte
 * payload; the header itself is kept by MacFrame.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * Answer (ACK/NAK) to an application frame. Payload: one byte, the
 * {@link AnswerType} (mask 0x8F; the bits 0x70 are not evaluated and built as
 * 0).
 */
public class AnswerFrame extends MacFrame {

	private AnswerType answerType;

	public AnswerFrame(ApplicationHeader header) {
		super(header);
	}

	public AnswerType getAnswerType() {
		return answerType;
	}

	public void setAnswerType(AnswerType answerType) {
		this.answerType = answerType;
	}

	@Override
	public byte[] getPayload() throws InvalidParameterLengthException {
		// answerType must be set first: with a null answerType this line throws
		// NullPointerException.
		return new byte[] { answerType.getValue() };
	}

	@Override
	public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
		// An empty payload is rejected; any bytes after the first are ignored.
		if (payload.length < 1) {
			throw new InvalidParameterLengthException("AnswerFrame has no payload");
		}
		answerType = AnswerType.getByValue(payload[0]);
	}

	@Override
	public HomeMaticIPFrameType getFrameType() {
		return HomeMaticIPFrameType.HMIP_APP_ANSWER;
	}

	@Override
	public String toString() {
		return String.format("AnswerFrame [%s] : %s", answerType, getHeader());
	}
}
