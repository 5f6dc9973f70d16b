package de.eq3.cbcs.protocol.hmip.routemanagement;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represent the routing table response frame.
 */
public class RoutingTableResponseFrame extends MacFrame {

	/**
	 * Frame number counter
	 */
	private int frameCounter;
	
	/**
	 * Flag for last frame of the response list.
	 */
	private boolean lastFrame;
	
	/**
	 * List of routing table response objects representing the payload of the frame.
	 */
	private List<RoutingTableResponse> routingTableResponses = new ArrayList<RoutingTableResponse>();
	
	/**
	 * Constructor.
	 * @param header the header of the frame.
	 */
	public RoutingTableResponseFrame(RouteManagementHeader header) {
		super(header);
	}

	/**
	 * @return the frame counter.
	 */
	public int getFrameCounter() {
		return frameCounter;
	}

	/**
	 * @param frameCounter the frame counter to set.
	 */
	public void setFrameCounter(int frameCounter) {
		this.frameCounter = frameCounter;
	}

	/**
	 * @return true when the current frame is the last frame of the response list.
	 */
	public boolean isLastFrame() {
		return lastFrame;
	}


	/**
	 * @param lastFrame set true when the current frame is the last frame of the response list.
	 */
	public void setLastFrame(boolean lastFrame) {
		this.lastFrame = lastFrame;
	}


	/**
	 * @return the routing table response objects list.
	 */
	public List<RoutingTableResponse> getRouteResponses() {
		return routingTableResponses;
	}

	/**
	 * @param routingTableResponses the routing table response objects list.
	 */
	public void setRouteResponses(List<RoutingTableResponse> routingTableResponses) {
		this.routingTableResponses = routingTableResponses;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.eq3.cbcs.protocol.hmip.mac.MacFrame#getPayload()
	 */
	@Override
	public byte[] getPayload() throws InvalidParameterLengthException {
		return ByteArrayUtils.getUsedData(generatePayload());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.eq3.cbcs.protocol.hmip.mac.MacFrame#setPayload(byte[])
	 */
	@Override
	public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
		int index = 0;
		try {
		this.frameCounter = ((payload[index] & 0x03) << 8) | (payload[index+1] & 0xFF);
		this.lastFrame = (payload[index] & (byte)0x80) != 0;
		index += 2;
		while(index < payload.length) {
			RoutingTableResponse routingTableResponse = new RoutingTableResponse();
			index = routingTableResponse.parseRoutingTableResponse(payload, index);
			routingTableResponses.add(routingTableResponse);
		}
		} catch(IndexOutOfBoundsException ex) {
			throw new InvalidParameterLengthException("RoutingTableResponseFrame has invalid payload length", ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.eq3.cbcs.protocol.hmip.mac.MacFrame#getRawFrameData()
	 */
	@Override
	public ByteBuffer getRawFrameData() throws InvalidParameterLengthException {
		ByteBuffer bb = getHeader().getRawHeaderData();
		byte[] payload = ByteArrayUtils.getUsedData(generatePayload());
		bb.put(payload);
		return bb;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return String.format("RoutingTableResponse : %s", getHeader());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.eq3.cbcs.protocol.hmip.HomeMaticIPFrame#getFrameType()
	 */
	@Override
	public HomeMaticIPFrameType getFrameType() {
		return HomeMaticIPFrameType.HMIP_RM_ROUTING_TABLE_RESPONSE;
	}
	
	/**
	 * Generate Payload of the frame depending on the values of the member variables.
	 * @return the payload of the frame.
	 * @throws InvalidParameterLengthException
	 */
	protected ByteBuffer generatePayload() throws InvalidParameterLengthException {
		ByteBuffer bb = ByteBuffer.allocate(2 + 37 * routingTableResponses.size());
		byte temp = 0;
		if(lastFrame) {
			temp |= 0x80;
		}
		temp |= frameCounter >> 8;
		bb.put(temp);
		bb.put((byte) (frameCounter & 0xFF));
		for(RoutingTableResponse routingTableResponse : routingTableResponses) {
			bb.put(routingTableResponse.getPayload());
		}
		return bb;
	}
}
