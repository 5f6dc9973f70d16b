package de.eq3.cbcs.server.core.vertx.dto.ts;

/**
 * Enum with all supported command types
 */
public enum TransactionSubsystemCommandType {
	DYNAMIC_TRANSACTION_COMMAND_START_CONFIG("dynamic.transaction.start.config"),
	DYNAMIC_TRANSACTION_COMMAND_START_LINKCONFIG("dynamic.transaction.start.linkconfig"),
	DYNAMIC_TRANSACTION_COMMAND_RESPONSE("dynamic.transaction.response"),
	PENDING_DATA_COMMAND_START("pending.data.start"),
	UNKNOWN("");
	
	
	private final String value;
	
	private TransactionSubsystemCommandType(String value) {
		this.value = value;
	}
	
	/**
	 * Resolves the enum value for the field value
	 * 
	 * @param value
	 * 			the String representation of the Enum
	 * 
	 * @return the Enum value or Unknown if the enum couldn't be resolved
	 */
	public static TransactionSubsystemCommandType getByValue(String value) {
		TransactionSubsystemCommandType[] enumChoices = values();
		
		for(TransactionSubsystemCommandType commandType : enumChoices) {
			if(commandType.getValue().equals(value)) {
				return commandType;
			}
		}
		
		return UNKNOWN;
	}
	
	public String getValue() {
		return this.value;
	}
	
	/**
	 * Returns the basic object for the selected enum
	 * 
	 * @return the matching command object
	 */
	public ITransactionSubsystemCommandDTO getCommandDTO() {
		switch(this) {
		case DYNAMIC_TRANSACTION_COMMAND_RESPONSE:
			return new TransactionSubsystemDynamicResponseCommandDTO();
		case DYNAMIC_TRANSACTION_COMMAND_START_CONFIG:
			return new TransactionSubsystemDynamicCommandDTO();
		case DYNAMIC_TRANSACTION_COMMAND_START_LINKCONFIG:
			return new TransactionSubsystemDynamicLinkCommandDTO();
		default:
			return new TransactionSubsystemBaseCommandDTO();
		}
	}
}
