package de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate;

import java.nio.ByteBuffer;

import org.apache.commons.lang.ArrayUtils;

/**
 * Implementation of an info frame, which is received while live firmware updates of HM-IP devices.
 * The info frame contains the SGTIN and the bootloader version of the devices.
 */
public class InfoFrame extends FirmwareUpdateFrame
{
	public static final int SGTIN_INDEX = 0;
	/** Length of SGTIN portion of the info frame (in bytes) */
	public static final int SGTIN_LENGTH = 9;
	
	public static final int BOOTLOADER_VERSION_INDEX = SGTIN_INDEX + SGTIN_LENGTH;
	/** Length of bootloader version portion of the info frame (in bytes) */
	public static final int BOOTLOADER_VERSION_LENGTH = 3;
	
	/**
	 * Initializes an instance of an HM-IP info frame from a complete raw frame.
	 * @param rawFrame Complete raw frame
	 * @throws IllegalArgumentException Is thrown if the given data is not a valid InfoFrame.
	 */
	public InfoFrame(byte[] rawFrame) throws IllegalArgumentException
	{
		if (rawFrame.length != 17) throw new IllegalArgumentException("The received frame is no InfoFrame of the live update.");
		
		byte frameCount = rawFrame[0];
		UpdateFrameType type = UpdateFrameType.fromValue(rawFrame[1]);
		if (type == null || type != UpdateFrameType.FRAMETYPE_INFO)
			throw new IllegalArgumentException("The update frame type has not the valid value of an InfoFrame.");
		
		this.frameCount = frameCount;
		this.frameType = type;
		System.arraycopy(rawFrame, 2, this.address, 0, this.address.length);
		this.payload.put(rawFrame, HEADER_LENGTH, rawFrame.length - HEADER_LENGTH);
	}
	
	/**
	 * Initializes an instance of an HM-IP info frame with the given frame count, address, sgtin and bootloader version.
	 * @param frameCount Part of the header; value changes with every frame; must be between 0 and 0xff
	 * @param address Part of the header; source <i>and</i> destination address (both are equal on an update frame); must be between 0 and 0xff
	 * @param sgtin The SGTIN of the sender performing the live firmware update
	 * @param bootloaderVersion Bootloader version of the sender performing the live firmware update
	 */
	public InfoFrame(byte frameCount, byte[] address, byte[] sgtin, byte[] bootloaderVersion)
	{
		super(frameCount, UpdateFrameType.FRAMETYPE_INFO, address);
		this.setSgtinPart(sgtin);
		this.setBootloaderVersion(bootloaderVersion);
	}
	
	/**
	 * Sets the SGTIN part for this frame.
	 * @param sgtin The SGTIN part without the address bytes
	 */
	private void setSgtinPart(byte[] sgtin)
	{
		this.payload.put(sgtin);
	}
	
	/**
	 * Gets the concatenated SGTIN array: Address (index 0, 1 and 2) + SGTIN part (index 3, 4, 5, 6, 7, 8, 9, 10, 11). The concatenated
	 * SGTIN is returned in reverse byte order.
	 * @return Concatenated byte array with the full SGTIN
	 */
	public byte[] getSgtin()
	{
		ByteBuffer temp = ByteBuffer.allocate(this.payload.capacity());
		temp.put(this.payload.array());
		byte[] sgtinPart = new byte[SGTIN_LENGTH];
		temp.rewind(); // to read
		temp.get(sgtinPart, 0, SGTIN_LENGTH);
		
		byte[] realSgtinOfDevice = ArrayUtils.addAll(this.getAddress(), sgtinPart);
		
		ArrayUtils.reverse(realSgtinOfDevice);
		
		return realSgtinOfDevice;
	}
	
	/**
	 * Sets the bootloader version of this frame (range: 0x000000 to 0xffffff).
	 * @param bootloaderVersion The three byte big version number
	 */
	private void setBootloaderVersion(byte[] bootloaderVersion)
	{
		this.payload.put(bootloaderVersion, 0, BOOTLOADER_VERSION_LENGTH);
	}
}
