package de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate;

/**
 * A factory for HM-IP live firmware frames.
 */
public class FirmwareUpdateFrameFactory
{
	/**
	 * Parses the raw data into the corresponding frame type and returns the frame.
	 * @param rawFrame Raw data received by the antenna
	 * @return One of the FirmwareFrame implementations
	 * @throws IllegalArgumentException Is thrown if the data is no valid frame.
	 */
	public static FirmwareUpdateFrame create(byte[] rawFrame) throws IllegalArgumentException
	{
		if (rawFrame.length < FirmwareUpdateFrame.HEADER_LENGTH) //min. length
			throw new IllegalArgumentException("The received frame is to short for a firmware live update frame.");
		
		byte frameCount = rawFrame[0];
		
		UpdateFrameType frameType = UpdateFrameType.fromValue(rawFrame[1]);
		if (frameType == null) throw new IllegalArgumentException("The update frame type has not the valid value of an InfoFrame.");
		
		byte[] address = new byte[FirmwareUpdateFrame.ADDRESS_LENGTH];
		System.arraycopy(rawFrame, 2, address, 0, address.length);
		
		byte[] data = new byte[rawFrame.length - FirmwareUpdateFrame.HEADER_LENGTH];
		System.arraycopy(rawFrame, FirmwareUpdateFrame.HEADER_LENGTH, data, 0, data.length);
		
		switch (frameType) {
		case FRAMETYPE_INFO:
			return createInfoFrame(frameCount, address, data);
		default:
			FirmwareUpdateFrame frame = new FirmwareUpdateFrame(frameCount, frameType, address);
			frame.payload.put(data);
			return frame;
		}
	}

	/**
	 * Parses the raw data into an info frame.
	 * @param frameCount Part of the header; value changes with every frame; must be between 0 and 0xff
	 * @param address Part of the header; source <i>and</i> destination address
	 * @param data Rest of the data frame
	 * @return Info frame containing the SGTIN and bootloader version
	 */
	private static InfoFrame createInfoFrame(byte frameCount, byte[] address, byte[] data)
	{
		byte[] sgtin = new byte[InfoFrame.SGTIN_LENGTH];
		byte[] bootloaderVersion = new byte[InfoFrame.BOOTLOADER_VERSION_LENGTH];
		if (data.length < InfoFrame.BOOTLOADER_VERSION_INDEX + bootloaderVersion.length)
			throw new IllegalArgumentException("The received frame is too short for an InfoFrame of the live update.");
		
		System.arraycopy(data, 0, sgtin, 0, sgtin.length);
		System.arraycopy(data, InfoFrame.BOOTLOADER_VERSION_INDEX, bootloaderVersion, 0, bootloaderVersion.length);
		
		return new InfoFrame(frameCount, address, sgtin, bootloaderVersion);
	}
}
