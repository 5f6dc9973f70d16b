package de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate;

/**
 * Implementation of an update end frame, which is send to HM-IP devices to finish a live firmware update.
 * The update end frame does not contain any data.
 */
public class UpdateEndFrame extends FirmwareUpdateFrame
{
	/**
	 * Initializes an instance of an HM-IP update end frame with the given frame count and address.
	 * @param frameCount Part of the header; value changes with every frame; must be between 0 and 0xff
	 * @param address Part of the header; source <i>and</i> destination address (both are equal on an update frame); must be between 0 and 0xff
	 */
	public UpdateEndFrame(byte frameCount, byte[] address)
	{
		super(frameCount, UpdateFrameType.FRAMETYPE_UPDATE_END, address);
	}
}
