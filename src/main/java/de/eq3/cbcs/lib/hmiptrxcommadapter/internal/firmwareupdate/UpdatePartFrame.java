package de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate;

/**
 * Implementation of an update part frame sent to HM-IP devices during a live update.
 * This update frame includes the firmware data.
 */
public class UpdatePartFrame extends FirmwareUpdateFrame
{	
	/**
	 * Initializes an instance of an HM-IP update part frame with the given frame count, address and firmware data.
	 * @param frameCount Part of the header; value changes with every frame; must be between 0 and 0xff
	 * @param address Part of the header; source <i>and</i> destination address (both are equal on an update frame); must be between 0 and 0xff
	 * @param firmwareData The part of the firmware which needs to be updated
	 */
	public UpdatePartFrame(byte frameCount, byte[] address, byte[] firmwareData)
	{
		super(frameCount, UpdateFrameType.FRAMETYPE_UPDATE_PART, address);
		this.setFirmwareData(firmwareData);
	}
	
	/**
	 * Sets the firmware data of this frame.
	 * @param firmwareData The part of the firmware which needs to be updated
	 */
	private void setFirmwareData(byte[] firmwareData)
	{
		this.payload.put(firmwareData);
	}
}
