package org.eclipse.smarthome.core.thing.type;

/**
 * Stand-in for Eclipse SmartHome's ChannelGroupDefinition (no thing type here has channel groups).
 */
public class ChannelGroupDefinition {
}
