package org.eclipse.smarthome.core.thing.type;

import org.eclipse.smarthome.core.thing.UID;

/**
 * Stand-in for Eclipse SmartHome's ChannelGroupTypeUID.
 */
public class ChannelGroupTypeUID extends UID {

	public ChannelGroupTypeUID(String channelGroupTypeUID) {
		super(channelGroupTypeUID);
	}

	@Override
	protected int getMinimalNumberOfSegments() {
		return 2;
	}
}
