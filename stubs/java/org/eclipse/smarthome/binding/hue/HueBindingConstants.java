/*
 * Holds the hue binding ids: thing type UIDs under the binding id, the color channel id and
 * configuration keys.
 */
package org.eclipse.smarthome.binding.hue;

import org.eclipse.smarthome.core.thing.ThingTypeUID;

/**
 * Stand-in for the hue binding of Eclipse SmartHome: its thing types, channels and configuration keys.
 */
public class HueBindingConstants {

	public static final String BINDING_ID = "hue";

	public static final ThingTypeUID THING_TYPE_BRIDGE = new ThingTypeUID(BINDING_ID, "bridge");
	public static final ThingTypeUID THING_TYPE_ON_OFF_LIGHT = new ThingTypeUID(BINDING_ID, "0000");
	public static final ThingTypeUID THING_TYPE_ON_OFF_PLUG = new ThingTypeUID(BINDING_ID, "0010");
	public static final ThingTypeUID THING_TYPE_DIMMABLE_LIGHT = new ThingTypeUID(BINDING_ID, "0100");
	public static final ThingTypeUID THING_TYPE_DIMMABLE_PLUG = new ThingTypeUID(BINDING_ID, "0110");
	public static final ThingTypeUID THING_TYPE_COLOR_LIGHT = new ThingTypeUID(BINDING_ID, "0200");
	public static final ThingTypeUID THING_TYPE_EXTENDED_COLOR_LIGHT = new ThingTypeUID(BINDING_ID, "0210");
	public static final ThingTypeUID THING_TYPE_COLOR_TEMPERATURE_LIGHT = new ThingTypeUID(BINDING_ID, "0220");

	public static final String CHANNEL_COLOR = "color";

	// bridge configuration and properties
	public static final String HOST = "ipAddress";
	public static final String USER_NAME = "userName";
	public static final String SERIAL_NUMBER = "serialNumber";
	public static final String POLLING_INTERVAL = "pollingInterval";

	// light configuration
	public static final String LIGHT_ID = "lightId";
}
