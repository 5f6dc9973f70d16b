package de.eq3.cbcs.hmipcommand;

/**
 * This Command Cancels the Waiting for Otau State on the CoPrcoessor to enter standby mode.
 *
 *
 */
public class CancelOtauIntervalCommand implements ICommand {

	@Override
	public CommandTypes getCommunicationAdapterCommandType() {
		return CommandTypes.HM_CANCEL_OTAU_INTERVAL;
	}

	@Override
	public long getTimeoutInMilliseconds() {
		return 5 * 1000L; // 5 seconds
	}

}
