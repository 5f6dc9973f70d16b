package de.eq3.cbcs.protocol.hmip.mac;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * A frame with a MAC header (or one of its sub-headers) and a payload that is
 * kept as raw bytes. Subclasses that know their payload override
 * {@link #getPayload()} and {@link #setPayload(byte[])}.
 */
public class MacFrame implements IHomeMaticIPFrame {

	private final MacHeader header;
	private byte[] payload = new byte[0];

	public MacFrame(MacHeader header) {
		this.header = header;
	}

	@Override
	public MacHeader getHeader() {
		return header;
	}

	@Override
	public byte[] getPayload() throws InvalidParameterLengthException {
		return payload;
	}

	@Override
	public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
		this.payload = payload;
	}

	@Override
	public ByteBuffer getRawFrameData() throws InvalidParameterLengthException {
		ByteBuffer bb = header.getRawHeaderData();
		bb.put(getPayload());
		return bb;
	}

	@Override
	public HomeMaticIPFrameType getFrameType() {
		return HomeMaticIPFrameType.HMIP_MAC;
	}

	@Override
	public String toString() {
		return String.format("MacFrame : %s", header);
	}
}
