package org.eclipse.smarthome.core.thing.type;

/**
 * Stand-in for Eclipse SmartHome's ChannelGroupType (no channel group types here).
 */
public class ChannelGroupType {
}
