package org.eclipse.smarthome.core.thing.internal;

import org.eclipse.smarthome.core.thing.Thing;

/**
 * Stand-in for Eclipse SmartHome's ThingTracker: told by the thing registry about its things.
 */
public interface ThingTracker {

	void thingAdded(Thing thing);

	void thingRemoved(Thing thing);

	void thingUpdated(Thing thing);
}
