/*
 * Extends the MAC header with two application bytes: a flag and type byte, then a sequence number.
 * The first byte holds the response-requested bit (0x80), the stay-awake bit (0x40) and the frame
 * type in its low six bits. parseBytes lets the MAC header read its part first and goes on from
 * the index it returns. getRawHeaderData appends the two bytes to the buffer the MAC header has
 * already filled, so the MAC part always comes first in both directions.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

public class ApplicationHeader extends MacHeader{

	private static final byte APPLICATION_RESPONSE_REQUESTED= (byte) 0x80;
	private static final byte STAY_AWAKE_BIT = (byte)0x40;
	private static final byte APPLICATION_FRAME_TYPE = (byte)0x3F;
	
	private boolean applicationResponseRequested = false;
	private boolean stayAwakeBit = false;
	private ApplicationFrameType frameType;
	private byte applicationSequencenumber;
	
	/**
	 * Starts with new three-byte source and destination arrays and no frame type, so setFrameType
	 * must be called before getRawHeaderData.
	 */
	public ApplicationHeader() {
		super(new byte[3], new byte[3], FrameContentType.HM_IP_APPLICATION);
	}
	
	public ApplicationHeader(byte[] source, byte[] destination, boolean applicationResponseRequested, boolean stayAwake, ApplicationFrameType frameType, byte applicationSequencenumber) {
		super(source, destination, FrameContentType.HM_IP_APPLICATION);
		this.applicationResponseRequested = applicationResponseRequested;
		this.stayAwakeBit = stayAwake;
		this.frameType = frameType;
		this.applicationSequencenumber = applicationSequencenumber;
	}

	/**
	 * Copies only the MAC fields; the application fields keep their defaults until parseBytes or
	 * the setters fill them.
	 */
	public ApplicationHeader(MacHeader header) {
		super(header);
	}

	public boolean isApplicationResponseRequested() {
		return applicationResponseRequested;
	}

	public void setApplicationResponseRequested(boolean applicationResponseRequested) {
		this.applicationResponseRequested = applicationResponseRequested;
	}

	public boolean isStayAwakeBit() {
		return stayAwakeBit;
	}

	public void setStayAwakeBit(boolean stayAwakeBit) {
		this.stayAwakeBit = stayAwakeBit;
	}

	public ApplicationFrameType getFrameType() {
		return frameType;
	}

	public void setFrameType(ApplicationFrameType frameType) {
		this.frameType = frameType;
	}

	public byte getApplicationSequencenumber() {
		return applicationSequencenumber;
	}

	public void setApplicationSequencenumber(byte applicationSequencenumber) {
		this.applicationSequencenumber = applicationSequencenumber;
	}

	@Override
	public int parseBytes(byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException {
		int index = super.parseBytes(data);
		// Two bytes must remain after the MAC header, otherwise parsing stops before any
		// application field changes.
		if(index +2> data.length) throw new InvalidParameterLengthException("The application header must be 2 byte long");
		applicationResponseRequested = (data[index]&APPLICATION_RESPONSE_REQUESTED) != (byte)0x00;
		stayAwakeBit = (data[index]&STAY_AWAKE_BIT) != (byte)0x00;
		// Example: a first byte of 0x85 gives response requested, no stay-awake and code 5, which
		// is STATUS.
		frameType = ApplicationFrameType.getByValue(data[index]&APPLICATION_FRAME_TYPE);
		index++;
		applicationSequencenumber = data[index];		
		index++;
		return index;
	}


	@Override
	public ByteBuffer getRawHeaderData() throws InvalidParameterLengthException {
		ByteBuffer bb = super.getRawHeaderData();
		byte tempvalue = 0x0;
		if(applicationResponseRequested) tempvalue |= APPLICATION_RESPONSE_REQUESTED;
		if(stayAwakeBit) tempvalue |= STAY_AWAKE_BIT;
		// The frame type code fits in the low six bits, so OR-ing it in leaves the two flag bits
		// intact.
		tempvalue |= frameType.getValue();
		bb.put(tempvalue);
		bb.put(applicationSequencenumber);
		return bb;
	}

	@Override
	public String toString() {
		return String.format("ApplicationHeader [frameType= %s, macSource=%s, macDestination=%s]", frameType, ByteArrayUtils.getHexString(getSource()),ByteArrayUtils.getHexString(getDestination()));
	}

}
