package de.eq3.cbcs.protocol.hmip.routemanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * This class represent a routing table response.
 * 
 * @see RoutingTableResponseFrame
 */
public class RoutingTableResponse extends RouteResponse {

	/**
	 * Flag for static route.
	 */
	private static final byte STATIC_ROUTE = (byte)0x20;
	
	/**
	 * Flag for neighbor.
	 */
	private static final byte NEIGHBOUR = (byte)0x40;

	/**
	 * Flag for valid MAC sequence number.
	 */
	private static final byte MAC_SEQUENCE_NUMBER_VALID = (byte)0x80;
	
	/**
	 * Flag for static route.
	 */
	private boolean staticRoute;
	
	/**
	 * Flag for neighbor.
	 */
	private boolean neighbour;
	
	/**
	 * Flag for valid MAC sequence number.
	 */
	private boolean macSequenceNumberValid;
	
	/**
	 * The rssi of the current link partner.
	 */
	private byte rssi;

	/**
	 * @return the flag for static route.
	 */
	public boolean isStaticRoute() {
		return staticRoute;
	}

	/**
	 * @param staticRoute the flag for static route to set.
	 */
	public void setStaticRoute(boolean staticRoute) {
		this.staticRoute = staticRoute;
	}

	/**
	 * @return the neighbor flag.
	 */
	public boolean isNeighbour() {
		return neighbour;
	}

	/**
	 * @param neighbour the flag for neighbor to set.
	 */
	public void setNeighbour(boolean neighbour) {
		this.neighbour = neighbour;
	}

	/**
	 * @return the macSequenceNumberValid flag.
	 */
	public boolean isMacSequenceNumberValid() {
		return macSequenceNumberValid;
	}

	/**
	 * @param macSequenceNumberValid the macSequenceNumberValid flag to set.
	 */
	public void setMacSequenceNumberValid(boolean macSequenceNumberValid) {
		this.macSequenceNumberValid = macSequenceNumberValid;
	}

	/**
	 * @return the rssi of the current link partner.
	 */
	public byte getRssi() {
		return rssi;
	}

	/**
	 * @param rssi to set of the current link partner
	 */
	public void setRssi(byte rssi) {
		this.rssi = rssi;
	}

	/**
	 * Parse the routing table response from the given data buffer.
	 * 
	 * @param payload the payload of the frame contained in the buffer.
	 * @param index the index to start with.
	 * @return the next index, where the next element of the payload starts or the payload ends.
	 * @throws InvalidEnumValueException
	 * @throws InvalidParameterLengthException
	 */
	public int parseRoutingTableResponse(byte[] payload, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
		index = super.parseRouteResponse(payload, index);
		// step back to the distance byte, which also carries the routing flags
		index--;
		try {
			this.staticRoute = (payload[index] & STATIC_ROUTE) != 0;
			this.neighbour = (payload[index] & NEIGHBOUR) != 0;
			this.macSequenceNumberValid = (payload[index] & (~0x7F)) != 0;
			index++;

			this.rssi = payload[index];
			index++;
		} catch(IndexOutOfBoundsException ex) {
			throw new InvalidParameterLengthException("DeviceInclusionRequest has invalid payload length", ex);
		}
		return index;
	}

	/**
	 * @return the byte data of the routing table response.
	 * @throws InvalidParameterLengthException 
	 */
	@Override
	public byte[] getPayload() throws InvalidParameterLengthException {
		ByteBuffer bb = ByteBuffer.allocate(37);

		bb.put(getIpDestinationAddress().getSerialData());
		bb.put(getNextHopAddress().getSerialData());
		bb.put(getOperationMode());

		byte tempvalue = 0;
		if(isOperationModeValid()) {
			tempvalue |= OPERATION_MODE_VALID;
		}
		if(staticRoute) {
			tempvalue |= STATIC_ROUTE;
		}
		if(neighbour) {
			tempvalue |= NEIGHBOUR;
		}
		if(macSequenceNumberValid) {
			tempvalue |= MAC_SEQUENCE_NUMBER_VALID;
		}
		tempvalue |= getDistance() & DISTANCE;
		bb.put(tempvalue);
		
		bb.put(rssi);

		return ByteArrayUtils.getUsedData(bb);
	}
}
