package de.eq3.cbcs.hmipcommand;

/**
 * Access Point coprocessor get default IP command is send to the HM coprocessor to get the current set IP configuration.
 * Can be send in every state of the accesspoint coprocessor state machine and is also send before the accesspoint goes
 * into power save modus
 *
 *
 */
public class AccessPointCoprocessorGetDefaultIpCommand implements ICommand {
	/* (non-Javadoc)
	 * @see de.eq3.cbcs.hmipcommand.ICommand#getCommunicationAdapterCommandType()
	 */
	@Override
	public CommandTypes getCommunicationAdapterCommandType() {
		return CommandTypes.HM_GET_DEFAULT_IP;
	}

	/* (non-Javadoc)
	 * @see de.eq3.cbcs.hmipcommand.ICommand#getTimeoutInMilliseconds()
	 */
	@Override
	public long getTimeoutInMilliseconds() {
		return 2* 5000L;
	}
}
