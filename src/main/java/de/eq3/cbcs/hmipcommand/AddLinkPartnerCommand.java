package de.eq3.cbcs.hmipcommand;

/**
 * Adds an IP higher as one Link partner. Only the source received needs to be
 * send if the jetzt device is new in the inclusion mode. Otherwise the from and
 * to device needs to be send in accordance to the device and actor in the
 * device model
 **
 */
public class AddLinkPartnerCommand implements ICommand {

	final byte[] ipAddress;
	final byte operationMode;
	final byte[] routerAddress;

	/**
	 * Constructor for the link parter command
	 *
	 * @param ipAddress
	 *            the devices IP address
	 * @param operationMode
	 *            the operation mode
	 */
	public AddLinkPartnerCommand(final byte[] ipAddress, final byte operationMode) {
		this.ipAddress = ipAddress;
		this.operationMode = operationMode;
		this.routerAddress = new byte[3];
	}

	/**
	 * Constructor for the link parter command to send additionally the source received of the routing cos device.
	 *
	 * @param ipAddress
	 *            the devices IP address
	 * @param operationMode
	 *            the operation mode
	 * @param routerAddress 
	 * 			  the source address of a routing as cos device
	 */
	public AddLinkPartnerCommand(final byte[] ipAddress, final byte operationMode, final byte[] routerAddress) {
		this.ipAddress = ipAddress;
		this.operationMode = operationMode;
		this.routerAddress = routerAddress;
	}

	/*
	 * (kein Javadoc)
	 * 
	 * @see de.eq3.cbcs.hmipcommand.ICommand#
	 * getCommunicationAdapterCommandType()
	 */
	@Override
	public CommandTypes getCommunicationAdapterCommandType() {
		return CommandTypes.HM_ADD_LINK_PARTNER;
	}

	/*
	 * (kein Javadoc)
	 * 
	 * @see de.eq3.cbcs.hmipcommand.ICommand#getTimeoutInMilliseconds()
	 */
	@Override
	public long getTimeoutInMilliseconds() {
		return 5 * 1000L; // 5 seconds
	}

	/**
	 * Returns the device IP address
	 *
	 * @return the LinkPartner IP address
	 */
	public byte[] getIpAddress() {
		return this.ipAddress;
	}

	/**
	 * Returns the operation mode
	 *
	 * @return the operation mode
	 */
	public byte getOperationMode() {
		return this.operationMode;
	}

	/**
	 * Return the router Address
	 *
	 * @return the router address
	 */
	public byte[] getRouterAddress() {
		return this.routerAddress;
	}

}
