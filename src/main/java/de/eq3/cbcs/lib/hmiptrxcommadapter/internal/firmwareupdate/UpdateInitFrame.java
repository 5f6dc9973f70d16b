package de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate;

/**
 * Implementation of an update init frame, which is send to HM-IP devices to start a live firmware update.
 * The update init frame contains a random nonce.
 */
public class UpdateInitFrame extends FirmwareUpdateFrame
{
	private static final int NONCE_INDEX = 0;
	public static final int NONCE_LENGTH = 9;
	
	/**
	 * Initializes an instance of an HM-IP update init frame with the given frame count, address, nonce.
	 * @param frameCount Part of the header; value changes with every frame; must be between 0 and 0xff
	 * @param address Part of the header; source <i>and</i> destination address (both are equal on an update frame); must be between 0 and 0xff
	 * @param nonce A random nine byte array; every byte of the array must be between 0 and 0xff
	 */
	public UpdateInitFrame(byte frameCount, byte[] address, byte[] nonce)
	{
		super(frameCount, UpdateFrameType.FRAMETYPE_UPDATE_INIT, address);
		this.setNonce(nonce);
	}
	
	/**
	 * Sets the nonce for the update in this frame.
	 * @param nonce A random nine byte array; every byte of the array must be between 0 and 0xff
	 */
	private void setNonce(byte[] nonce)
	{
		this.payload.put(nonce, NONCE_INDEX, NONCE_LENGTH);
	}
}
