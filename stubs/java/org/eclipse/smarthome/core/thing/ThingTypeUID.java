package org.eclipse.smarthome.core.thing;

/**
 * Stand-in for Eclipse SmartHome's ThingTypeUID: {@code binding:type}.
 */
public class ThingTypeUID extends UID {

	public ThingTypeUID(String thingTypeUID) {
		super(thingTypeUID);
	}

	public ThingTypeUID(String bindingId, String thingTypeId) {
		super(bindingId, thingTypeId);
	}

	@Override
	protected int getMinimalNumberOfSegments() {
		return 2;
	}

	public String getId() {
		return getSegment(1);
	}
}
