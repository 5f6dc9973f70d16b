package org.eclipse.smarthome.core.thing;

/**
 * Stand-in for Eclipse SmartHome's ThingUID: {@code binding:type[:bridge]:id}.
 */
public class ThingUID extends UID {

	public ThingUID(String thingUID) {
		super(thingUID);
	}

	public ThingUID(ThingTypeUID thingTypeUID, String id) {
		super(thingTypeUID.getBindingId(), thingTypeUID.getId(), id);
	}

	public ThingUID(ThingTypeUID thingTypeUID, ThingUID bridgeUID, String id) {
		super(thingTypeUID.getBindingId(), thingTypeUID.getId(), bridgeUID.getId(), id);
	}

	@Override
	protected int getMinimalNumberOfSegments() {
		return 3;
	}

	/** the id of the thing type this UID was made for */
	public String getThingTypeId() {
		return getSegment(1);
	}

	public String getId() {
		return getLastSegment();
	}
}
