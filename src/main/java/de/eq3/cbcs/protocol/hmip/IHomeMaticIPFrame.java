package de.eq3.cbcs.protocol.hmip;

import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * A HomeMatic IP frame: a header and the payload that follows it.
 */
public interface IHomeMaticIPFrame {

	HomeMaticIPFrameType getFrameType();

	IHomeMaticIPHeader getHeader();

	byte[] getPayload() throws InvalidParameterLengthException;

	void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException;

	/**
	 * @return header and payload; the data is in <code>[0, position)</code>,
	 *         the buffer is not flipped
	 */
	ByteBuffer getRawFrameData() throws InvalidParameterLengthException;
}
