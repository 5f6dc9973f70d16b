package de.eq3.cbcs.hmipcommand;

/**
 * Command holding the IP address of a jetzt device.
 *
 *
 */
public class SetIPAddressCommand implements ICommand {

	/**
	 * The ip address to be set as lowerIP or higher IP
	 *
	 */
	private int ipAddress;

	/**
	 * Command constructor taking the IP address
	 *
	 * @param ipAddress
	 *            the IPaddress
	 */
	public SetIPAddressCommand(final int ipAddress) {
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
		return CommandTypes.HM_SET_DEFAULT_IP;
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
	 * ip address to be set
	 *
	 * @return ip address
	 */
	public int getIPAddress() {
		return this.ipAddress;
	}

}
