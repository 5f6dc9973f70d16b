package de.eq3.cbcs.hmipcommand;

/** command to reach project taurus disconnect button hm disconnect state
 *
 *
 */
public class AccessPointDisconnectCommand implements ICommand {

	@Override
	public CommandTypes getCommunicationAdapterCommandType() {
		return CommandTypes.HM_ACCESSPOINT_DISCONNECT;
	}

	@Override
	public long getTimeoutInMilliseconds() {
		return 5 * 1000L; // 5 seconds
	}

}
