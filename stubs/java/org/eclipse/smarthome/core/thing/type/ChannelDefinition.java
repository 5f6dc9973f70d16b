package org.eclipse.smarthome.core.thing.type;

/**
 * Stand-in for Eclipse SmartHome's ChannelDefinition: a channel of a thing type.
 */
public class ChannelDefinition {

	public ChannelDefinition(String id, ChannelTypeUID channelTypeUID) {
	}
}
