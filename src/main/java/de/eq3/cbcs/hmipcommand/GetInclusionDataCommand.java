package de.eq3.cbcs.hmipcommand;

import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionRequestFrame;

/**
 * Command for retrieving the inclusion data of a homematic device. On execution
 * of this command, a pairing inclusion (formerly called discovery) frame gets
 * received and the new device address gets reserved within the coprocessor.
 * Caution: On timeout, we wont get (lower IP end) any data any more and we
 * cannot reset the reserved IP address.
 *
 *
 */
public class GetInclusionDataCommand implements ICommand {

	/** The received inclusion request frame */
	private final DeviceInclusionRequestFrame inclusionRequest;

	/** The new reserved device address */
	private final byte[] newDeviceAddress;

	/**
	 * Command to use for retrieving the inclusion data.
	 *
	 * @param inclusionRequest
	 *            the incoming inclusion frame
	 * @param jdAddr
	 *            the responding jetzt device address.
	 */
	public GetInclusionDataCommand(final DeviceInclusionRequestFrame inclusionRequest, final byte[] jdAddr) {
		this.inclusionRequest = inclusionRequest;
		this.newDeviceAddress = jdAddr;
	}

	/*
	 * (kein Javadoc)
	 *
	 * @see
	 * de.eq3.cbcs.hmipcommand.ICommand#getCommunicationAdapterCommandType
	 * ()
	 */
	@Override
	public CommandTypes getCommunicationAdapterCommandType() {
		return CommandTypes.HM_GET_INCLUSION_DATA;
	}

	/* (kein Javadoc)
	 * @see de.eq3.cbcs.hmipcommand.ICommand#getTimeoutInMilliseconds()
	 */
	@Override
	public long getTimeoutInMilliseconds() {
		return 5 * 1000L; // 5 seconds
	}

	/**
	 * Returns the incoming frame that contains the inclusion request
	 * @return the incoming inclusion frame
	 */
	public DeviceInclusionRequestFrame getInclusionRequest() {
		return inclusionRequest;
	}

	/**
	 * Returns the reserved new jetzt device address
	 * @return reserved device address
	 */
	public byte[] getNewDeviceAddress() {
		return newDeviceAddress;
	}

}
