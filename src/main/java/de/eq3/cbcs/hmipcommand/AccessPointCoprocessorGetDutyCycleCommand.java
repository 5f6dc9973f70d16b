package de.eq3.cbcs.hmipcommand;

/**
 * Access point copproessor get current duty cycle information command.
 *
 *
 */
public class AccessPointCoprocessorGetDutyCycleCommand implements ICommand {
	/* (non-Javadoc)
	 * @see de.eq3.cbcs.hmipcommand.ICommand#getCommunicationAdapterCommandType()
	 */
	@Override
	public CommandTypes getCommunicationAdapterCommandType() {
		return CommandTypes.HM_ACESSPOINT_COPROCESSOR_GET_DUTY_CYCLE;
	}

	/* (non-Javadoc)
	 * @see de.eq3.cbcs.hmipcommand.ICommand#getTimeoutInMilliseconds()
	 */
	@Override
	public long getTimeoutInMilliseconds() {
		return 2 * 5000L;
	}

}
