package de.eq3.cbcs.hmipcommand;

import java.util.Map;

/**
 * 
 * Special command for writing a device to persistence
 * 
 *
 */
public class DevicePersistenceCommand implements ICommand {
	private final Map<String, Object> command;

	/** 
	 * Create a new persistence command with given command data which will be persited
	 * 
	 * @param command command data
	 */
	public DevicePersistenceCommand(Map<String, Object> command) {
		this.command = command;
	}

	/**
	 * Access the serialized command data which shall be persited
	 * 
	 * @return Map with serialized data command data
	 */
	public Map<String, Object> getCommandData() {
		return command;
	}

	/* (kein Javadoc)
	 * @see de.eq3.cbcs.hmipcommand.ICommand#getCommunicationAdapterCommandType()
	 */
	@Override
	public CommandTypes getCommunicationAdapterCommandType() {
		return CommandTypes.PERSISTENCE_DEVICE;
	}

	/* (kein Javadoc)
	 * @see de.eq3.cbcs.hmipcommand.ICommand#getTimeoutInMilliseconds()
	 */
	@Override
	public long getTimeoutInMilliseconds() {
		return 5 * 1000L; // 5 seconds
	}
}
