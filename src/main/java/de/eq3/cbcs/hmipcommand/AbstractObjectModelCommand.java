package de.eq3.cbcs.hmipcommand;

/**
 * Abstract Commando object to be executed to alter the object model.
 *
 *
 */
public abstract class AbstractObjectModelCommand implements ICommand {

	/* (kein Javadoc)
	 * @see de.eq3.cbcs.hmipcommand.ICommand#getCommunicationAdapterCommandType()
	 */
	@Override
	public CommandTypes getCommunicationAdapterCommandType() {
		return CommandTypes.OBJECT_MODEL_COMMAND;
	}

	/* (kein Javadoc)
	 * @see de.eq3.cbcs.hmipcommand.ICommand#getTimeoutInMilliseconds()
	 */
	@Override
	public long getTimeoutInMilliseconds() {
		return 5 * 1000L; // 5 seconds
	}

	/**
	 * execute the operation
	 *
	 * @return the success of the operation
	 */
	public abstract boolean executeCommand();

}
