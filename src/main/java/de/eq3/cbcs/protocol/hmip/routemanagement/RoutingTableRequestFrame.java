package de.eq3.cbcs.protocol.hmip.routemanagement;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * This class represent the routing table request frame.
 */
public class RoutingTableRequestFrame extends MacFrame {

	/**
	 * Constructor.
	 * @param header the header of the frame.
	 */
	public RoutingTableRequestFrame(RouteManagementHeader header) {
		super(header);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.eq3.cbcs.protocol.hmip.mac.MacFrame#getRawFrameData()
	 */
	@Override
	public ByteBuffer getRawFrameData() throws InvalidParameterLengthException {
		return getHeader().getRawHeaderData();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return String.format("RoutingTableRequest : %s", getHeader());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.eq3.cbcs.protocol.hmip.HomeMaticIPFrame#getFrameType()
	 */
	@Override
	public HomeMaticIPFrameType getFrameType() {
		return HomeMaticIPFrameType.HMIP_RM_ROUTING_TABLE_REQUEST;
	}

}
