package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Encapsulates the enum type for a Homematic Configuration request frame.
 * 
 * @see ConfigurationRequestFrame
 */
public enum ConfigurationRequestType {
	CREATE_LINK (0x01),
	REMOVE_LINK (0x02),
	REQUEST_LINK_PARTNER_LIST(0x03),
	CONFIGURATION_DATA_REQUEST(0x04),
	START_PARAMETER_SETTING(0x05),
	COMMIT_PARAMETER_SETTING(0x06),
	SET_PARAMETER_BY_OFFSET(0x07),
	SET_PARAMETER_BY_INDEX(0x08),
	REQUEST_REPORT_SGTIN(0x09),
	RESPONSE_LINK_PARTNER_LIST(0x0A),
	RESPONSE_CONFIGURATION_DATA(0x0B),
	REPORT_LINK_PARTNER_PROBLEM(0x0E),
	REQUEST_CONFIG_UPDATE(0x0F);
	;
	
	/** Armored value of the enum value. */
	private final byte value;
	
	private ConfigurationRequestType(int value){
		this.value =(byte) value;
	}
	
	/**
	 * Converts the numeric value of the type to the enum value.
	 *  
	 * @param value numeric value of the type.
	 * @return {@link ConfigurationRequestType} the converted enum value.
	 * @throws InvalidEnumValueException no enum value for the given numeric value exists.
	 */
	public static ConfigurationRequestType getByValue(int value) throws InvalidEnumValueException {
		for(ConfigurationRequestType contentType : values()) {
			if(contentType.getValue() == value) {
				return contentType;
			}
		}
		throw new InvalidEnumValueException("Unknown Configuration Request Type");
	}
	
	public byte getValue() {
		return value;
	}
}
