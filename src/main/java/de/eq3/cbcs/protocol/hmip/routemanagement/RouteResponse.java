package de.eq3.cbcs.protocol.hmip.routemanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddressType;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * This class represent an route response.
 * 
 * @see RouteResponseFrame
 */
public class RouteResponse {

	/**
	 * Flag access controller.
	 */
	private static final byte ACCESS_CONTROLLER = (byte) 0x80;

	/**
	 * Flag enabled router.
	 */
	private static final byte ROUTER = (byte)0x40;

	/**
	 * Flag portable device.
	 */
	private static final byte PORTABLE_DEVICE = (byte)0x20;
	
	/**
	 * Listener mode mask
	 */
	private static final byte LISTENER_MODE = (byte)0x0F;
	
	/**
	 * Flag operation mode valid.
	 */
	protected static final byte OPERATION_MODE_VALID = (byte)0x10;

	/**
	 * Distance mask
	 */
	protected static final byte DISTANCE = (byte)0x0F;
	
	/**
	 * IP address of destionation.
	 */
	private LinkPartnerAddress ipDestinationAddress;
	
	/**
	 * IP address of next hop.
	 */
	private LinkPartnerAddress nextHopAddress;
	
	/**
	 * Flag access controller.
	 */
	private boolean acessController;
	
	/**
	 * Flag for router.
	 */
	private boolean router;
	
	/**
	 * Flag for portable devive.
	 */
	private boolean portableDevice;
	
	/**
	 * The listener mode.
	 */
	private ListenerMode listenerMode;
	
	/**
	 * Number of hops.
	 */
	private byte distance;
	
	/**
	 * Flag for valid operation mode.
	 */
	private boolean operationModeValid;
	
		
	/**
	 * @return the ipDestinationAddress
	 */
	public LinkPartnerAddress getIpDestinationAddress() {
		return ipDestinationAddress;
	}

	/**
	 * @param ipDestinationAddress the ipDestinationAddress to set
	 */
	public void setIpDestinationAddress(LinkPartnerAddress ipDestinationAddress) {
		this.ipDestinationAddress = ipDestinationAddress;
	}

	/**
	 * @return the nextHopAddress
	 */
	public LinkPartnerAddress getNextHopAddress() {
		return nextHopAddress;
	}

	/**
	 * @param nextHopAddress the nextHopAddress to set
	 */
	public void setNextHopAddress(LinkPartnerAddress nextHopAddress) {
		this.nextHopAddress = nextHopAddress;
	}

	/**
	 * @return if the acessController flag is set.
	 */
	public boolean isAcessController() {
		return acessController;
	}

	/**
	 * @param acessController flag for acessController
	 */
	public void setAcessController(boolean acessController) {
		this.acessController = acessController;
	}

	/**
	 * @return if the router flag is set.
	 */
	public boolean isRouter() {
		return router;
	}

	/**
	 * @param router the router flag to set
	 */
	public void setRouter(boolean router) {
		this.router = router;
	}

	/**
	 * @return if the portable device flag is set.
	 */
	public boolean isPortableDevice() {
		return portableDevice;
	}

	/**
	 * @param portableDevice flag to set for portable devive
	 */
	public void setPortableDevice(boolean portableDevice) {
		this.portableDevice = portableDevice;
	}

	/**
	 * @return the listener mode of the link partner.
	 */
	public ListenerMode getListenerMode() {
		return listenerMode;
	}

	/**
	 * @param listenerMode the listener mode to set
	 */
	public void setListenerMode(ListenerMode listenerMode) {
		this.listenerMode = listenerMode;
	}

	/**
	 * @param operationMode Bitset operation mode to set
	 */
	public void setOperationMode(byte operationMode) {
		acessController = (operationMode & (~0x7F)) != 0;
		router = (operationMode & ROUTER) != 0;
		portableDevice = (operationMode & PORTABLE_DEVICE) != 0;
		try {
			listenerMode = ListenerMode.getByValue(operationMode & LISTENER_MODE);
		} catch (InvalidEnumValueException ex) {
			listenerMode = ListenerMode.PERMANENT_LISTENER;
		}
	}

	/**
	 * @return the bitset of the operation mode member variables.
	 * @see #ACCESS_CONTROLLER
	 * @see #ROUTER
	 * @see #PORTABLE_DEVICE
	 * @see #LISTENER_MODE
	 */
	public byte getOperationMode() {
		byte tempvalue = 0x00;
		if(acessController) {
			tempvalue |= ACCESS_CONTROLLER;
		}
		if(router) {
			tempvalue |= ROUTER;
		}
		if(portableDevice) {
			tempvalue |= PORTABLE_DEVICE;
		}
		tempvalue |= listenerMode.getValue();
		return tempvalue;
	}

	/**
	 * @return the number of hops.
	 */
	public byte getDistance() {
		return distance;
	}

	/**
	 * @param distance number of hops
	 */
	public void setDistance(byte distance) {
		this.distance = distance;
	}

	/**
	 * @return if the operation mode of the response is valid.
	 */
	public boolean isOperationModeValid() {
		return operationModeValid;
	}

	/**
	 * @param operationModeValid true if operation mode is valid.
	 */
	public void setOperationModeValid(boolean operationModeValid) {
		this.operationModeValid = operationModeValid;
	}

	/**
	 * Parse the route response from the given data buffer.
	 * 
	 * @param payload the payload of the frame contained in the buffer.
	 * @param startIndex the index to start with.
	 * @return the next index, where the next element of the payload starts or the payload ends.
	 * @throws InvalidEnumValueException
	 * @throws InvalidParameterLengthException
	 */
	public int parseRouteResponse(byte[] payload, int startIndex) throws InvalidEnumValueException, InvalidParameterLengthException {
		int index = startIndex;
		try {
			LinkPartnerAddressType addressType = LinkPartnerAddressType.getByValue(payload[index]);
			byte[] address = ByteArrayUtils.readBytes(payload, index, addressType.getLength());
			this.ipDestinationAddress = new LinkPartnerAddress(addressType, address);

			index += addressType.getLength();		
			
			addressType = LinkPartnerAddressType.getByValue(payload[index]);
			address = ByteArrayUtils.readBytes(payload, index, addressType.getLength());
			this.nextHopAddress = new LinkPartnerAddress(addressType, address);
			
			index += addressType.getLength();

			setOperationMode(payload[index]);
			index++;

			this.distance = (byte) (payload[index] & DISTANCE);
			this.operationModeValid = (payload[index] & OPERATION_MODE_VALID) != 0;
			
			index++;
		} catch(IndexOutOfBoundsException ex) {
			throw new InvalidParameterLengthException("DeviceInclusionRequest has invalid payload length", ex);
		}
		return index;
	}

	/**
	 * @return the byte data of the route response.
	 * @throws InvalidParameterLengthException
	 */
	public byte[] getPayload() throws InvalidParameterLengthException {
		ByteBuffer bb = ByteBuffer.allocate(36);

		bb.put(this.ipDestinationAddress.getSerialData());
		bb.put(this.nextHopAddress.getSerialData());
		bb.put(getOperationMode());
		
		byte tempvalue = 0;
		if(operationModeValid) {
			tempvalue |= OPERATION_MODE_VALID;
		}
		tempvalue |= distance & DISTANCE;
		bb.put(tempvalue);
		
		return ByteArrayUtils.getUsedData(bb);
	}

}
