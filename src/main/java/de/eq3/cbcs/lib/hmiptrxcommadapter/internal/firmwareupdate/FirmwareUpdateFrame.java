package de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate;

import java.nio.ByteBuffer;

/**
 * The super class of all update or info frames, which are exchanged during live firmware updates of HM-IP devices.
 * Contains basic values shared by all frames.
 */
public class FirmwareUpdateFrame
{
	/* Maximum amount of data bytes of one frame */
	private static int MAX_DATA_BYTES = 2048;
	
	/* Amount of bytes of the header (frame count, frame type and address) */
	public static int HEADER_LENGTH = 5;
	
	/** Part of the header; value changes with every frame */
	protected byte frameCount;
	
	/** Part of the header; type of this frame */
	protected UpdateFrameType frameType;
	
	public static final int ADDRESS_LENGTH = 3;
	/** Part of the header; source <i>and</i> destination address (both are equal on an update frame) */
	protected final byte[] address = new byte[ADDRESS_LENGTH];
	
	/** The remaining data of the frame */
	protected final ByteBuffer payload;

	/**
	 * Initializes an instance of an HM-IP update frame with the given frame count, type and address.
	 * @param frameCount Part of the header; value changes with every frame; must be between 0 and 0xff
	 * @param frameType Part of the header; type of this frame
	 * @param address Part of the header; source <i>and</i> destination address (both are equal on an update frame); must be between 0 and 0xff
	 */
	public FirmwareUpdateFrame(byte frameCount, UpdateFrameType frameType, byte[] address)
	{
		this.setAddress(address);
		this.frameType = frameType;
		this.frameCount = frameCount;
		
		this.payload = ByteBuffer.allocate(MAX_DATA_BYTES);
	}
	
	/**
	 * Default constructor
	 */
	public FirmwareUpdateFrame()
	{
		this.payload = ByteBuffer.allocate(MAX_DATA_BYTES);
	}
	
	/**
	 * Gets the frame count.
	 * @return Byte representing the frame count
	 */
	public byte getFrameCount()
	{
		return this.frameCount;
	}
	
	/**
	 * Gets the type of the received data frame.
	 * @return Type of the frame
	 */
	public UpdateFrameType getFrameType()
	{
		return this.frameType;
	}
	
	/**
	 * Gets the address (source and destination) of the given frame.
	 * @return Three bytes representing the address
	 */
	public byte[] getAddress()
	{
		return this.address;
	}
	
	/**
	 * Sets the address (source and destination) of the new update frame.
	 * @param address The three bytes sized address; every byte must be between 0 and 0xff
	 */
	private void setAddress(byte[] address)
	{
		this.address[0] = address[0];
		this.address[1] = address[1];
		this.address[2] = address[2];
	}
	
	public byte[] getPayload() {
		byte[] payload = new byte[this.payload.position()];
		byte[] tempByteBuffer = this.payload.array();
		
		System.arraycopy(tempByteBuffer, 0, payload, 0, payload.length);
		
		return payload;
	}
	
	public byte[] toByteArray() {
		ByteBuffer frame = ByteBuffer.allocate(2 + this.address.length + this.payload.position()); // 2 bytes for framecount and TYPE
		frame.put(this.frameCount);
		frame.put(this.frameType.getValue());
		frame.put(this.address);
		frame.put(this.getPayload());
		
		return frame.array();
	}
}
