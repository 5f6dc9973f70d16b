/*
 * Maps each backend command to a dotted string key such as "device.value.set" and back again. A
 * key taken from JSON is turned into a constant with getByValue, which falls back to UNKNOWN.
 * getCategory takes the key's first segment, which matches one of the category constants.
 * getCommandDTO creates an empty DTO of the class that fits the command's payload, and the caller
 * then fills it through its init method.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

public enum BackendCommandType {
	
	FIRMWARE_UPDATE_LOAD_ALL("common.firmware.load.all"),
	FIRMWARE_UPDATE_LOAD_TYPE("common.firmware.load.type"),
	FIRMWARE_UPDATE_LOAD_TYPES("common.firmware.load.types"),

	LIST_ACCESSPOINTS("common.accesspoints.list"),
	LIST_DEVICES("accesspoint.devices.list"),

	INCLUSION_ALL("accesspoint.inclusion.all"),
	INCLUSION_ONE("accesspoint.inclusion.one"),
	INCLUSION_ONE_WITH_KEY("accesspoint.inclusion.one.key"),
	INCLUSION_STOP("accesspoint.inclusion.stop"),

	COPROCESSOR_FACTORY_RESET("accesspoint.coprocessor.reset"),
	COPROCESSOR_GET_DUTY_CYCLE("accesspoint.coprocessor.dutycylce"),
	COPROCESSOR_GET_DEFAULT_IP("accesspoint.coprocessor.defaultIp"),
	COPROCESSOR_READD_LINKPARTNER("accesspoint.coprocessor.linkpartner.set"),
	
	ACCESSPOINT_EXCHANGE_INIT("accesspoint.exchange.init"),

	DEVICE_EXCLUDE("device.exclude"),
	DEVICE_VALUE_SET("device.value.set"),
	DEVICE_VALUE_SET_DEVIANT_ADDRESS("device.value.set.deviant.address"),
	DEVICE_VALUE_GET("device.value.get"),
	DEVICE_VALUE_ASK("device.value.ask"),
	DEVICE_SERVICE_ASK("device.service.ask"),
	DEVICE_CONFIG_SET("device.config.set"),
	DEVICE_CONFIG_GET("device.config.get"),
	DEVICE_CONFIG_ASK("device.config.ask"),
	DEVICE_CONFIG_RESTORE("device.config.restore"),
	DEVICE_CONFIG_CLONE("device.config.clone"),
	DEVICE_DO_UPDATE("device.update.do"),
	DEVICE_DO_UPDATE_CANCEL_PENDING("device.update.do.pending.cancel"),
	DEVICE_LISTENER_MODE_UPDATE("device.listener.mode.update"),
	
	LINK_CREATE("link.create"),
	LINK_REMOVE("link.remove"),
	LINKS_GET("link.list"),
	LINKS_ASK("link.ask"),
	LINK_CONFIG_SET("link.config.set"),
	LINK_CONFIG_GET("link.config.get"),
	LINK_CONFIG_ASK("link.config.ask"),
	
	ROUTING_TABLE_ASK("device.routing.table.ask"),

	ACCESSPOINT_BLACKLIST_ADD("accesspoint.blacklist.add"),
	ACCESSPOINT_BLACKLIST_REMOVE("accesspoint.blacklist.remove"),
	
	/**
	 * UNKNOWN is the fallback returned by getByValue for any key not listed here, null included.
	 */
	UNKNOWN("");
	
	/**
	 * These match the text before the first separator of the keys above, which is what getCategory
	 * returns: "common.firmware.load.all" gives "common".
	 */
	public final static String BACKEND_COMMAND_CATEGORY_COMMON 		= "common";
	public final static String BACKEND_COMMAND_CATEGORY_ACCESS_POINT 	= "accesspoint";
	public final static String BACKEND_COMMAND_CATEGORY_DEVICE 		= "device";
	public final static String BACKEND_COMMAND_CATEGORY_LINK	= "link";
	
	/**
	 * indexOf takes this as a literal string, not a regular expression, so the dot needs no
	 * escaping.
	 */
	public final static String BACKEND_COMMAND_SEPERATOR = ".";
	
	private final String value;
	
	BackendCommandType(String value) {
		this.value = value;
	}
	
	/**
	 * Scans all constants in declaration order and compares keys exactly and case-sensitively;
	 * because equals is called on the stored key, a null argument simply matches nothing, so the
	 * result is never null.
	 */
	public static BackendCommandType getByValue(String value) {
		for(BackendCommandType commandType : BackendCommandType.values()) {
			if(commandType.getValue().equals(value))
				return commandType;
		}
		return UNKNOWN;
	}

	public String getValue() {
		return value;
	}

	/* get the category out of the BackendCommand value key */
	public String getCategory() {
		// Example: for "link.config.set" the separator is at index 4, so the category is "link".
		int seperatorIndex = this.value.indexOf(BACKEND_COMMAND_SEPERATOR);
		// A key with no separator (indexOf gives -1), or one starting with it, is returned whole;
		// for UNKNOWN that is its empty key.
		if(seperatorIndex > 0)
			return this.value.substring(0, seperatorIndex);
		return this.value;
	}
	
	/**
	 * Each call returns a new instance, and the class chosen decides which JSON keys init will
	 * read, so moving a command to another group changes the payload it expects. Only
	 * FIRMWARE_UPDATE_LOAD_ALL, LIST_ACCESSPOINTS and UNKNOWN reach the default branch.
	 */
	public ICommandDTO getCommandDTO() {
		switch (this) {
		case ACCESSPOINT_BLACKLIST_REMOVE: 
		case COPROCESSOR_FACTORY_RESET: 
		case COPROCESSOR_GET_DEFAULT_IP: 
		case COPROCESSOR_GET_DUTY_CYCLE: 
		case COPROCESSOR_READD_LINKPARTNER: 
		case INCLUSION_ALL: 
		case INCLUSION_STOP: 
		case LIST_DEVICES: 
			return new AccessPointCommandDTO();
		case INCLUSION_ONE_WITH_KEY:
			return new DeviceInclusionWithKeyCommandDTO();
		case ACCESSPOINT_EXCHANGE_INIT:
			return new AccessPointExchangeCommandDTO();
		case ACCESSPOINT_BLACKLIST_ADD:
			return new AccessPointBlackListCommandDTO();
		case DEVICE_DO_UPDATE: 
		case DEVICE_DO_UPDATE_CANCEL_PENDING: 
		case DEVICE_LISTENER_MODE_UPDATE: 
		case DEVICE_SERVICE_ASK: 
		case ROUTING_TABLE_ASK:
		case INCLUSION_ONE: 
			return new DeviceCommandDTO();
		case DEVICE_EXCLUDE: 
			return new DeviceExclusionCommandDTO();
		case DEVICE_CONFIG_SET: 
		case DEVICE_VALUE_SET: 
			return new DeviceChannelValuesCommandDTO();
		case DEVICE_VALUE_SET_DEVIANT_ADDRESS:
			return new DeviceChannelValuesDeviantAddressCommandDTO();
		case DEVICE_CONFIG_ASK: 
		case DEVICE_CONFIG_GET: 
		case DEVICE_CONFIG_RESTORE: 
		case DEVICE_VALUE_ASK: 
		case DEVICE_VALUE_GET: 
		case LINKS_ASK: 
		case LINKS_GET: 
			return new DeviceChannelCommandDTO();
		// DEVICE_CONFIG_CLONE shares the link DTO, so it carries a second device and channel like
		// the link commands.
		case DEVICE_CONFIG_CLONE: 
		case LINK_CONFIG_ASK: 
		case LINK_CONFIG_GET: 
		case LINK_CREATE: 
		case LINK_REMOVE: 
			return new LinkCommandDTO();
		case LINK_CONFIG_SET: 
			return new LinkValuesCommandDTO();
		case FIRMWARE_UPDATE_LOAD_TYPE:
			return new DeviceTypeCommandDTO();
		case FIRMWARE_UPDATE_LOAD_TYPES:
			return new DeviceDescriptionCommandDTO();
		default:
			return new BaseCommandDTO();
		}
	}
}
