package de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate;

/**
 * Implementation of an update response frame, which is received while live firmware updates of HM-IP devices.
 * The response frame does not contain any data.
 */
public class ResponseFrame extends FirmwareUpdateFrame
{
	/**
	 * Initializes an instance of an HM-IP update response frame with the given frame count and address.
	 * @param frameCount Part of the header; value changes with every frame; must be between 0 and 0xff
	 * @param address Part of the header; source <i>and</i> destination address (both are equal on an update frame); must be between 0 and 0xff
	 */
	public ResponseFrame(byte frameCount, byte[] address)
	{
		super(frameCount, UpdateFrameType.FRAMETYPE_RESPONSE, address);
	}
}
