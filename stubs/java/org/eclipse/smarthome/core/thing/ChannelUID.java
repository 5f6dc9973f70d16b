package org.eclipse.smarthome.core.thing;

import java.util.Arrays;

/**
 * Stand-in for Eclipse SmartHome's ChannelUID: the thing UID followed by the channel id.
 */
public class ChannelUID extends UID {

	public ChannelUID(ThingUID thingUID, String id) {
		super(thingUID.getAsString() + ":" + id);
	}

	@Override
	protected int getMinimalNumberOfSegments() {
		return 4;
	}

	public String getId() {
		return getLastSegment();
	}

	public ThingUID getThingUID() {
		String[] segments = getSegments();
		return new ThingUID(String.join(":", Arrays.copyOf(segments, segments.length - 1)));
	}
}
