package de.eq3.cbcs.hmipcommand;

/**
 * Access Point copprocessor factory reset command is send to the HM coprocessor to tell the
 * coprocessor to rease all data (attic data and configuration data)
 *
 *
 */
public class AccessPointCoprocessorFactoryResetCommand implements ICommand {

	/* (kein Javadoc)
	 * @see de.eq3.cbcs.hmipcommand.ICommand#getCommunicationAdapterCommandType()
	 */
	@Override
	public CommandTypes getCommunicationAdapterCommandType() {
		return CommandTypes.HM_ACESSPOINT_COPROCESSOR_FACTORY_RESET;
	}

	/* (kein Javadoc)
	 * @see de.eq3.cbcs.hmipcommand.ICommand#getTimeoutInMilliseconds()
	 */
	@Override
	public long getTimeoutInMilliseconds() {
		return 2*5000L;
	}

}
