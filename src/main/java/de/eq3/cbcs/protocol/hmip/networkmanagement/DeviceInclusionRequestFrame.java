/*
 * Models the network-management frame a device sends to ask to join, and converts its payload to
 * and from bytes. parsePayload reads the received payload in a fixed order into the fields, and
 * generatePayload writes the same fields back in that order. getPayload, setPayload and
 * getRawFrameData all go through these two methods. The header either comes from the caller or is
 * built for an inclusion request from a given source address. Several flags share single bytes, so
 * the masks below are what the parser and the generator agree on.
 */
package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.IPAddressExtensionControl;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

public class DeviceInclusionRequestFrame extends MacFrame
{	
	/**
	 * Bits of the operation-mode byte: three role flags in the top bits, with the ListenerMode
	 * code in the low nibble.
	 */
	private static final byte ACCESS_CONTROLLER	= (byte) 0x80;
	
	private static final byte ROUTER			= (byte) 0x40;
	
	private static final byte PORTABLE_DEVICE	= (byte) 0x20;

	private static final byte LISTENER_MODE		= (byte) 0x0F;
	
	
	/**
	 * Bits of the acceptance byte, which follows the operation-mode byte.
	 */
	private static final byte PAIRING_ACCEPTED		= (byte) 0x80;
	
	private static final byte DEFAULT_KEY_ACCEPTED	= (byte) 0x04;
	
	private static final byte LOCAL_KEY_ACCEPTED	= (byte) 0x02;
	
	private static final byte MASTER_KEY_ACCEPTED	= (byte) 0x01;
	
	
	private static final byte TEST_STATE 		= (byte) 0x80;
	
	/**
	 * Mask for the 23-bit firmware version; the bit above it in the three-byte field carries
	 * testStatusNOK.
	 */
	private static final int MAJOR_VERSION 		= 0x7FFFFF;

	/**
	 * Array fields keep the reference passed to their setter; their lengths (sgtin 12, nonce 4,
	 * micJD 4, joiningDeviceOTK 8) are checked only when a payload is generated.
	 */
	private byte[] sgtin;
	
	private int manufacturerCode;
	
	private int manufacturerDeviceType;
	
	private int manufacturerFirmwareVersion;
	
	private boolean testStatusNOK;
	
	private boolean acessController;
	
	private boolean router;
	
	private boolean portableDevice;
	
	private ListenerMode listenerMode;

	
	private boolean pairingAccepted;
	
	private boolean defaultKeyInclusionAccepted;
	
	private boolean deviceLocalKeyInclusionAccepted;
	
	private boolean devicaMasterKeyInclusionAccepted;
	

	private byte[] nonce;	
	
	private byte[] micJD;
	
	private byte[] joiningDeviceOTK;
	
	
	// only present if Pairing is accepted
	private byte channelA;
	
	private byte channelB;
	
	private byte numberOfPairingPeers;
		
	
	public DeviceInclusionRequestFrame(NetworkManagementHeader header) 
	{
		super(header);
	}

	
	/**
	 * Sets up a header for an inclusion request from the given source address; the payload fields
	 * stay unset until setPayload or the setters fill them.
	 */
	public DeviceInclusionRequestFrame(byte[] source)
	{
		super(createDeviceInclusionRequestHeader(source));
	}

	
	public byte[] getSGTIN() 
	{
		return sgtin;
	}

	public void setSGTIN(byte[] sgtin) 
	{
		this.sgtin = sgtin;
	}

	public int getManufacturerCode() 
	{
		return manufacturerCode;
	}

	public void setManufacturerCode(int manufacturerCode) 
	{
		this.manufacturerCode = manufacturerCode;
	}
	
	public int getManufacturerDeviceType() 
	{
		return manufacturerDeviceType;
	}

	public void setManufacturerDeviceType(int manufacturerDeviceType) 
	{
		this.manufacturerDeviceType = manufacturerDeviceType;
	}

	public int getManufacturerFirmwareVersion() 
	{
		return manufacturerFirmwareVersion;
	}

	public void setManufacturerFirmwareVersion(int manufacturerFirmwareVersion) 
	{
		this.manufacturerFirmwareVersion = manufacturerFirmwareVersion;
	}
	
	public boolean isTestStatusNOK()
	{
		return testStatusNOK;
	}
	
	public void setTestStatusNOK(boolean testStatusNOK)
	{
		this.testStatusNOK = testStatusNOK;
	}

	public boolean isAcessController() 
	{
		return acessController;
	}

	public void setAcessController(boolean acessController) 
	{
		this.acessController = acessController;
	}

	public boolean isRouter() 
	{
		return router;
	}

	public void setRouter(boolean router) 
	{
		this.router = router;
	}
	
	public boolean isPortableDevice() 
	{
		return portableDevice;
	}

	public void setPortableDevice(boolean portableDevice) 
	{
		this.portableDevice = portableDevice;
	}
	
	public ListenerMode getListenerMode() 
	{
		return listenerMode;
	}

	public void setListenerMode(ListenerMode listenerMode) 
	{
		this.listenerMode = listenerMode;
	}
	
	/**
	 * Computes the same operation-mode byte that generatePayload writes, so listenerMode must be
	 * set first. Example: router, portable and CYCLIC_LISTENER give 0x40 | 0x20 | 0x08 = 0x68.
	 */
	public byte getOperationMode()
	{
		byte tempvalue = 0;
		
		if (acessController)		tempvalue |= ACCESS_CONTROLLER;
		if (router)					tempvalue |= ROUTER;
		if (portableDevice)			tempvalue |= PORTABLE_DEVICE;
		
		tempvalue |= listenerMode.getValue();
		
		return tempvalue;
	}
	
	public boolean isPairingAccepted() 
	{
		return pairingAccepted;
	}

	public void setPairingAccepted(boolean pairingAccepted) 
	{
		this.pairingAccepted = pairingAccepted;
	}
	
	public boolean isDefaultKeyInclusionAccepted() 
	{
		return defaultKeyInclusionAccepted;
	}

	public void setDefaultKeyInclusionAccepted(boolean defaultKeyInclusionAccepted) 
	{
		this.defaultKeyInclusionAccepted = defaultKeyInclusionAccepted;
	}
	
	public boolean isDeviceLocalKeyInclusionAccepted() 
	{
		return deviceLocalKeyInclusionAccepted;
	}

	public void setDeviceLocalKeyInclusionAccepted(boolean deviceLocalKeyInclusionAccepted) 
	{
		this.deviceLocalKeyInclusionAccepted = deviceLocalKeyInclusionAccepted;
	}
	
	public boolean isDevicaMasterKeyInclusionAccepted() 
	{
		return devicaMasterKeyInclusionAccepted;
	}

	public void setDevicaMasterKeyInclusionAccepted(boolean devicaMasterKeyInclusionAccepted) 
	{
		this.devicaMasterKeyInclusionAccepted = devicaMasterKeyInclusionAccepted;
	}
	
	public byte[] getNonce() 
	{
		return nonce;
	}

	public void setNonce(byte[] nonce) 
	{
		this.nonce = nonce;
	}

	public byte[] getMicJD() 
	{
		return micJD;
	}

	public void setMicJD(byte[] micJD) 
	{
		this.micJD = micJD;
	}

	public byte[] getJoiningDeviceOTK() 
	{
		return joiningDeviceOTK;
	}

	public void setJoiningDeviceOTK(byte[] joiningDeviceOTK) 
	{
		this.joiningDeviceOTK = joiningDeviceOTK;
	}
	
	public byte getChannelA() 
	{
		return channelA;
	}

	public void setChannelA(byte channelA) 
	{
		this.channelA = channelA;
	}
	
	public byte getChannelB() 
	{
		return channelB;
	}

	public void setChannelB(byte channelB) 
	{
		this.channelB = channelB;
	}
	
	public byte getNumberOfPairingPeers() 
	{
		return numberOfPairingPeers;
	}

	public void setNumberOfPairingPeers(byte numberOfPairingPeers) 
	{
		this.numberOfPairingPeers = numberOfPairingPeers;
	}
	
	@Override
	public byte[] getPayload() throws InvalidParameterLengthException 
	{		
		return generatePayload();
	}

	@Override
	public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException 
	{
		parsePayload(payload);
	}
	
	/**
	 * Puts the generated payload into the header's buffer after the header bytes, and returns the
	 * buffer positioned after the last payload byte.
	 */
	@Override
	public ByteBuffer getRawFrameData() throws InvalidParameterLengthException
	{
		ByteBuffer bb = getHeader().getRawHeaderData();
		
		byte[] payload = generatePayload();
		bb.put(payload);	
		
		return bb;
	}	
	
	@Override
	public String toString() 
	{
		return String.format("DeviceInclusionRequestFrame : %s", this.getHeader());
	}
	
	@Override
	public HomeMaticIPFrameType getFrameType() 
	{
		return HomeMaticIPFrameType.HMIP_NM_DEVICE_INCLUSION_REQUEST;
	}
	
	/**
	 * Reads the fields in wire order and returns the number of bytes consumed: 31 without the
	 * optional key and pairing bytes, 39 with the key, 42 with both.
	 */
	protected int parsePayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException
	{
		int index = 0;

		try
		{		
			sgtin = ByteArrayUtils.readBytes(payload, index, 12);
			index += 12;

			manufacturerCode = ByteArrayUtils.readInt(payload, index, 2);
			index += 2;

			manufacturerDeviceType = ByteArrayUtils.readInt(payload, index, 4);
			index += 4;

			// The byte widens to int with sign extension, so masking with ~MAJOR_VERSION is
			// non-zero exactly when bit 7 of the first firmware byte is set. index is not advanced
			// because the version read below starts at the same byte.
			testStatusNOK = (payload[index] & ~MAJOR_VERSION) != 0;

			// Masking with MAJOR_VERSION drops the status bit and keeps the lower 23 bits of the
			// three-byte value.
			manufacturerFirmwareVersion = ByteArrayUtils.readInt(payload, index, 3) & MAJOR_VERSION;
			index += 3;

			acessController	= (payload[index] & ACCESS_CONTROLLER) != 0;

			router = (payload[index] & ROUTER) != 0;

			portableDevice = (payload[index] & PORTABLE_DEVICE) != 0;

			// A low-nibble code with no ListenerMode, such as 2 or 6, throws
			// InvalidEnumValueException.
			listenerMode = ListenerMode.getByValue(payload[index] & LISTENER_MODE);


			// The pre-increment moves past the operation-mode byte; all four acceptance flags are
			// read from this same byte before index advances.
			pairingAccepted =  (payload[++index] & PAIRING_ACCEPTED) != 0;			

			defaultKeyInclusionAccepted = (payload[index] & DEFAULT_KEY_ACCEPTED) != 0;

			deviceLocalKeyInclusionAccepted = (payload[index] & LOCAL_KEY_ACCEPTED) != 0;

			devicaMasterKeyInclusionAccepted = (payload[index] & MASTER_KEY_ACCEPTED) != 0;
			index++;

			nonce = ByteArrayUtils.readBytes(payload, index, 4);
			index += 4;

			micJD = ByteArrayUtils.readBytes(payload, index, 4);
			index += 4;

			// The one-time key is optional on input. If fewer than eight bytes remain, it becomes
			// eight zero bytes, so generatePayload still writes the full 8-byte field and a
			// regenerated payload can be longer than the parsed one.
			if (payload.length >= index + 8)
			{
				joiningDeviceOTK = ByteArrayUtils.readBytes(payload, index, 8);
				index += 8;
			}
			else
			{
				joiningDeviceOTK = new byte[8];
			}

			// The three pairing bytes are read only when the pairing flag is set; with no key
			// present they start at offset 31.
			if (pairingAccepted)
			{
				channelA = payload[index];
				index++;

				channelB = payload[index];
				index++;

				numberOfPairingPeers = payload[index];
				index++;
			}

			return index;
		} 
		catch(IndexOutOfBoundsException ex) 
		{
			// An array read past the end of the payload is reported as a length error.
			throw new InvalidParameterLengthException("DeviceInclusionRequest has invalid payload length", ex);
		}
	}	
	
	protected byte[] generatePayload() throws InvalidParameterLengthException
	{		
		// The capacity is the largest payload, 42 bytes; without pairing, 39 bytes are written.
		ByteBuffer bb = ByteBuffer.allocate(12 + 2 + 4 + 3 + 1 + 1 + 4 + 4 + 8 + 3);

		ByteArrayUtils.validateParameterLength(sgtin, 12, "sgtin");
		
		bb.put(sgtin);		

		bb.put(ByteArrayUtils.getBytes(manufacturerCode, 2));

		bb.put(ByteArrayUtils.getBytes(manufacturerDeviceType, 4));

		// Setting every bit above the version marks test status NOK; bit 23 is the one
		// parsePayload reads back.
		int tempInt = manufacturerFirmwareVersion;

		if (testStatusNOK)
		{
			tempInt |= ~MAJOR_VERSION;
		}

		bb.put(ByteArrayUtils.getBytes(tempInt, 3));		

		byte tempvalue = 0;

		if (acessController) 	tempvalue |= ACCESS_CONTROLLER;
		if (router)				tempvalue |= ROUTER;
		if (portableDevice) 	tempvalue |= PORTABLE_DEVICE;

		// listenerMode must be set before generating, because its code fills the low nibble.
		tempvalue |= listenerMode.getValue();

		bb.put(tempvalue);


		tempvalue = 0;
		
		if (pairingAccepted) 			tempvalue |= PAIRING_ACCEPTED;
		if (defaultKeyInclusionAccepted) 		tempvalue |= DEFAULT_KEY_ACCEPTED;
		if (deviceLocalKeyInclusionAccepted) 	tempvalue |= LOCAL_KEY_ACCEPTED;			
		if (devicaMasterKeyInclusionAccepted) 	tempvalue |= MASTER_KEY_ACCEPTED;

		bb.put(tempvalue);	
	
		ByteArrayUtils.validateParameterLength(nonce, 4, "nonce");
		
		bb.put(nonce);

		ByteArrayUtils.validateParameterLength(micJD, 4, "micJD");
		
		bb.put(micJD);
		
		// Each field is validated just before it is written, so a wrong length stops generation
		// partway with InvalidParameterLengthException.
		ByteArrayUtils.validateParameterLength(joiningDeviceOTK, 8, "joiningDeviceOTK");
		
		bb.put(joiningDeviceOTK);
		
		if (pairingAccepted)
		{
			bb.put(channelA);
			bb.put(channelB);
			bb.put(numberOfPairingPeers);
		}

		return ByteArrayUtils.getUsedData(bb);
	}	
	
	private static NetworkManagementHeader createDeviceInclusionRequestHeader(byte[] source)
	{
		// The destination bytes are fixed for this request. The header is set up as unsecured and
		// single-hop with a hop limit of one, and its frame type makes getRawHeaderData write the
		// inclusion-request code.
		NetworkManagementHeader header = new NetworkManagementHeader(source, new byte[] { (byte) 0xe0, (byte) 0, (byte) 0x03 });
		header.setMacSecurityControl(MacSecurityControl.MAC_SECURITY_DISABLED);
		header.setIpAddressExtensionControl(IPAddressExtensionControl.SINGLE_HOP);
		header.setLocalHopLimit((byte) 1);		
		header.setMacFragmentationControl(false);
		header.setHomeMaticIPVersion((byte) 0x08);
		header.setMacQoSLow(false);
		header.setFrameType(NetworkManagementFrameType.DEVICE_INCLUSION_REQUEST);

		return header;
	}

}
