/*
 * Holds the shared identifiers of the lightify binding: thing type UIDs built from BINDING_ID, the
 * channel ids the light handler switches on, the property keys read from things, and a regex for
 * ids. The handlers compare these strings against channel ids and property maps, so a changed
 * value must still match the ids and properties the things actually carry.
 */
package de.eq3.esh.binding.lightify;

import org.eclipse.smarthome.core.thing.ThingTypeUID;

/**
 * Common constants of the lightify binding: thing types, channel ids and property keys.
 */
public class LightifyBindingConstants {

    public static final String BINDING_ID = "lightify";

    // List of all Thing Type UIDs
    public static final ThingTypeUID THING_TYPE_BRIDGE = new ThingTypeUID(BINDING_ID, "bridge");
    public static final ThingTypeUID THING_TYPE_ON_OFF_LIGHT = new ThingTypeUID(BINDING_ID, "0x0001"); 
    public static final ThingTypeUID THING_TYPE_WHITE_DIMMER_LIGHT = new ThingTypeUID(BINDING_ID, "0x0002");
    public static final ThingTypeUID THING_TYPE_DIMMER_LIGHT = new ThingTypeUID(BINDING_ID, "0x0004"); 
    public static final ThingTypeUID THING_TYPE_COLOR_DIMMER_LIGHT = new ThingTypeUID(BINDING_ID, "0x0008"); 
    public static final ThingTypeUID THING_TYPE_EXT_COLOR_LIGHT = new ThingTypeUID(BINDING_ID, "0x000A");
    public static final ThingTypeUID THING_TYPE_PLUG = new ThingTypeUID(BINDING_ID, "0x0010");

    // List of all Channel ids
    public final static String CHANNEL_TEMPERATURE = "temperature";
    public final static String CHANNEL_COLOR = "color";
    public final static String CHANNEL_BRIGHTNESS = "brightness";
    public final static String CHANNEL_SWITCH = "switch";
    
    // List of config options
    public final static String URL = "uRL";
    public final static String SERIAL_NUMBER = "serialNumber";
    public static String LIGHT_ADDRESS = "ADDRESS";

    public static String GROUP = "GROUP";

	/**
	 * Character class matching any single character other than an ASCII letter, digit or
	 * underscore.
	 */
	public static final String NORMALIZE_ID_REGEX = "[^a-zA-Z0-9_]";

}
