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
 * This class represent an route response frame.
 */
public class RouteResponseFrame extends MacFrame {

	/**
	 * List of route response objects representing the payload of the frame.
	 */
	private List<RouteResponse> routeResponses = new ArrayList<RouteResponse>();

	/**
	 * Constructor.
	 * @param header the header of the frame.
	 */
	public RouteResponseFrame(RouteManagementHeader header) {
		super(header);
	}

	/**
	 * @return the route response objects list.
	 */
	public List<RouteResponse> getRouteResponses() {
		return routeResponses;
	}

	/**
	 * @param routeResponses the route response objects list.
	 */
	public void setRouteResponses(List<RouteResponse> routeResponses) {
		this.routeResponses = routeResponses;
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
	public void setPayload(byte[] payload) throws InvalidEnumValueException,
			InvalidParameterLengthException {
		int index = 0;
		try {
			while (index < payload.length) {
				RouteResponse routeResponse = new RouteResponse();
				index = routeResponse.parseRouteResponse(payload, index);
				routeResponses.add(routeResponse);
			}
		} catch (IndexOutOfBoundsException ex) {
			throw new InvalidParameterLengthException(
					"RouteResponseFrame has invalid payload length", ex);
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
		return String.format("RouteResponseFrame : %s", getHeader());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.eq3.cbcs.protocol.hmip.HomeMaticIPFrame#getFrameType()
	 */
	@Override
	public HomeMaticIPFrameType getFrameType() {
		return HomeMaticIPFrameType.HMIP_RM_ROUTE_RESPONSE;
	}

	/**
	 * Generate Payload of the frame depending on the values of the member variables.
	 * @return the payload of the frame.
	 * @throws InvalidParameterLengthException
	 */
	protected ByteBuffer generatePayload() throws InvalidParameterLengthException {
		ByteBuffer bb = ByteBuffer.allocate(36 * routeResponses.size());
		for(RouteResponse routeResponse : routeResponses) {
			bb.put(routeResponse.getPayload());
		}
		return bb;
	}
}
