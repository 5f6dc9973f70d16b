package de.eq3.cbcs.hmipcommand;

/**
 * Command to remove a link partner of a communication adapter.
 *
 *
 */
public class RemoveLinkPartnerCommand implements ICommand {
	final byte[] ipAddress;

	/**
	 * Constructor for the remove link partner command
	 *
	 * @param ipAddress
	 *            the devices IP address
	 */
	public RemoveLinkPartnerCommand(final byte[] ipAddress) {
		this.ipAddress = ipAddress;
	}

	/*
	 * (kein Javadoc)
	 *
	 * @see de.eq3.cbcs.hmipcommand.ICommand#
	 * getCommunicationAdapterCommandType()
	 */
	@Override
	public CommandTypes getCommunicationAdapterCommandType() {
		return CommandTypes.HM_REMOVE_LINK_PARTNER;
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
	 * Return the ip address
	 *
	 * @return the ip address
	 */
	public byte[] getIpAddress() {
		return this.ipAddress;
	}
}
