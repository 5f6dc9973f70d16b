package de.eq3.cbcs.hmipcommand;

/**
 * Interface od a communication adapter / access point command. A
 * implementation can describe the command to be executed and its timeout in
 * milliseconds
 *
 *
 */
public interface ICommand {

	public static final long DEFAULT_COMMAND_TIMEOUT = 5 * 1000L; // 5
																	// seconds

	/**
	 * Returns the command type
	 *
	 * @return command type
	 */
	public CommandTypes getCommunicationAdapterCommandType();

	/**
	 * Returns the timeout in milliseconds after which the command has failed
	 *
	 * @return command timeout in milliseconds
	 */
	public long getTimeoutInMilliseconds();
}
