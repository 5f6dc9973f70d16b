package org.eclipse.smarthome.core.thing.binding;

import org.eclipse.smarthome.core.thing.Bridge;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingStatusInfo;
import org.eclipse.smarthome.core.thing.ThingUID;

/**
 * Stand-in for Eclipse SmartHome's ThingHandlerCallback: what a handler tells the thing manager.
 */
public interface ThingHandlerCallback {

	void statusUpdated(Thing thing, ThingStatusInfo thingStatus);

	void thingUpdated(Thing thing);

	Bridge getBridge(ThingUID bridgeUID);
}
