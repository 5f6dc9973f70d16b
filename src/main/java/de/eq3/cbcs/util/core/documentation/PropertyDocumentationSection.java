package de.eq3.cbcs.util.core.documentation;

/**
 * Enumeration to determine the section a
 * {@link ServicePropertyDocumentation} can be associated to. This section
 * describes the component specific context for the property
 *
 */
public enum PropertyDocumentationSection {

	/** Section for persistence properties */
	PERSISTENCE( "Persistence" ),
	/** Section for MongoDB specific properties */
	MONGO_DB( "MongoDB" ),
	/** Section for access point properties */
	ACCESSPOINT( "Home Control Access Point" ),
	/** Section for CLIENT API properties */
	CLIENT_API( "Client API" ),
	/** Section for OAUTH properties */
	OAUTH( "OAuth" ),
	/** Section for web service properties */
	WEB_SERVICES( "Web Services" ),
	/** Section for access point firmware update properties */
	HAP_FIRMWARE( "Access Point Firmware Update" ),
	/** Section for device firmware update properties */
	DEVICE_FIRMWARE( "Device Firmware Update" ),
	/** Section for Adapter properties */
	ADAPTER( "Adapter" ),
	/** Section for Monitoring properties */
	MONITORING( "Monitoring" ),
	/** Section for global Administration properties */
	ADMINISTRATION( "Administration" ),
	/** Section for legacy properties */
	LEGACY( "Legacy" ),
	/** Section for common properties */
	COMMON( "Common" ),
	/** Section for rule engine properties */
	RULE_ENGINE( "Rule Engine" ),
	/** Section for measuring data properties */
	MEASURING_DATA( "Measuring Data" ),
	/** Section for OEM related properties */
	OEM( "OEM" ),
	/** Section for development related properties */
	DEVELOPMENT( "Development" ),
	/** Section for logging related properties */
	LOGGING( "Logging" ),
	/** Section for point solution related properties */
	POINT_SOLUTION( "Point Solution" ),
    /** Section for distributed event bus related properties */
    DISTRIBUTED_EVENT_BUS("Distributed Event Bus"),
    /** Section for proxy related properties */
    PROXY("Proxy"),
    /** Section for key server related properties */
    KEY_SERVER("Key Server");

	private final String section;

	/**
	 * C'Tor
	 *
	 * @param section
	 *            Name of the section
	 */
	private PropertyDocumentationSection ( String section ) {
		this.section = section;
	}

	/**
	 * @return Value of the section
	 */
	public String value() {
		return this.section;
	}
}
