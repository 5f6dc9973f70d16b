package org.eclipse.smarthome.core.thing.type;

import org.eclipse.smarthome.core.thing.UID;

/**
 * Stand-in for Eclipse SmartHome's ChannelTypeUID: {@code binding:channelType}.
 */
public class ChannelTypeUID extends UID {

	public ChannelTypeUID(String channelTypeUID) {
		super(channelTypeUID);
	}

	@Override
	protected int getMinimalNumberOfSegments() {
		return 2;
	}
}
