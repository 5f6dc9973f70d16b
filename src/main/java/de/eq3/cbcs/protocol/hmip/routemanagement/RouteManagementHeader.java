package de.eq3.cbcs.protocol.hmip.routemanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * This class represent the route management header type.
 * 
 */
public class RouteManagementHeader extends MacHeader {

	/**
	 * The protocol version mask
	 */
	private static final byte ROUTE_MANAGEMENT_PROTOCOL_VERSION = (byte) 0xF8;

	/**
	 * The route management frame type mask
	 */
	private static final byte ROUTE_MANAGEMENT_COMMAND_TYPE = (byte) 0x07;
	
	/**
	 * The route management frame type
	 */
	private RouteManagementCommandType commandType;

	/**
	 * The route management protocol version
	 */
	private byte protocolVersion = 0;

	/**
	 * Constructor.
	 * Creates an route management header with zeroed source, zeroed destination
	 * and type HM_IP_ROUTE_MANAGEMENT. 
	 */
	public RouteManagementHeader() {
		super(new byte[3], new byte[3], FrameContentType.HM_IP_ROUTE_MANAGEMENT);
	}
	
	
	/**
	 * Constructor.
	 *  
	 * @param source the HomeMatic IP address of the source
	 * @param destination the HomeMatic IP address of the destination
	 * @param commandType the route management frame type of the header
	 */
	public RouteManagementHeader(byte[] source, byte[] destination, RouteManagementCommandType commandType) {
		super(source, destination, FrameContentType.HM_IP_ROUTE_MANAGEMENT);
		this.commandType = commandType;
	}

	/**
	 * Constructor
	 * 
	 * Copies the member variables of the given header.
	 * 
	 * @param header Header to copy from
	 */
	public RouteManagementHeader(MacHeader header) {
		super(header);
	}

	/**
	 * @return the route management frame type of this header.
	 */
	public RouteManagementCommandType getFrameType() {
		return commandType;
	}
	
	/**
	 * Set the route management frame type of this header.
	 * 
	 * @param commandType the route management frame type of this header.
	 */
	public void setFrameType(RouteManagementCommandType commandType) {
		this.commandType = commandType;
	}

	/**
	 * @return the protocol version.
	 */
	public byte getProtocolVersion() {
		return protocolVersion;
	}


	/**
	 * Set the protocol version.
	 * 
	 * @param protocolVersion the protocol version.
	 */
	public void setProtocolVersion(byte protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.eq3.cbcs.protocol.hmip.mac.MacHeader#parseBytes(byte[])
	 */
	@Override
	public int parseBytes(byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException {
		int index = super.parseBytes(data);
		if(index + 1 > data.length) {
			throw new InvalidParameterLengthException("The application header must be 1 byte long");
		}
		protocolVersion = (byte) ((data[index] & ROUTE_MANAGEMENT_PROTOCOL_VERSION & 0xFF) >> 3);
		commandType = RouteManagementCommandType.getByValue(data[index] & ROUTE_MANAGEMENT_COMMAND_TYPE);
		index++;
		return index;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.eq3.cbcs.protocol.hmip.mac.MacHeader#getRawHeaderData()
	 */
	@Override
	public ByteBuffer getRawHeaderData() throws InvalidParameterLengthException {
		ByteBuffer bb = super.getRawHeaderData();
		byte tempvalue = 0;
		tempvalue |= protocolVersion << 3;
		tempvalue |= commandType.getValue();
		bb.put(tempvalue);
		return bb;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return String.format(
				"RouteManagementHeader [commandType= %s, macSource=%s, macDestination=%s]",
				commandType, ByteArrayUtils.getHexString(getSource()),
				ByteArrayUtils.getHexString(getDestination()));
	}
}
