/*
 * Extends the MAC header with a single ICMP type byte. On parsing, the MAC part is read first and
 * the type follows at the index it returns. On output, the type is appended to the buffer that the
 * MAC header filled.
 */
package de.eq3.cbcs.protocol.hmip.icmp;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * Header of a compressed ICMP frame: the MAC header followed by one byte, the
 * {@link ICMPFrameType}. The IP source is the address the message is about.
 */
public class ICMPHeader extends MacHeader {

	private ICMPFrameType frameType;

	public ICMPHeader(byte[] source, byte[] destination, ICMPFrameType frameType) {
		super(source, destination, FrameContentType.HM_IP_COMPRESSED_ICMP);
		this.frameType = frameType;
	}

	/**
	 * Copies an already parsed MAC header. The frame type remains null until parseBytes or
	 * setFrameType sets it.
	 */
	public ICMPHeader(MacHeader header) {
		super(header);
	}

	public ICMPFrameType getFrameType() {
		return frameType;
	}

	public void setFrameType(ICMPFrameType frameType) {
		this.frameType = frameType;
	}

	@Override
	public int parseBytes(byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException {
		int index = super.parseBytes(data);
		// Requires one byte after the MAC header. For example, a MAC header ending at index 10
		// needs data.length to be at least 11, and then the method returns 11.
		if (index + 1 > data.length) {
			throw new InvalidParameterLengthException("The ICMP header must be 1 byte long");
		}
		frameType = ICMPFrameType.getByValue(data[index]);
		return index + 1;
	}

	@Override
	public ByteBuffer getRawHeaderData() throws InvalidParameterLengthException {
		ByteBuffer bb = super.getRawHeaderData();
		// frameType must be set at this point, or getValue is called on null.
		bb.put(frameType.getValue());
		return bb;
	}

	@Override
	public String toString() {
		return String.format("ICMPHeader [frameType= %s, ipSource=%s, macDestination=%s]", frameType,
				ByteArrayUtils.getHexString(getIpSource()), ByteArrayUtils.getHexString(getDestination()));
	}
}
