package org.eclipse.smarthome.core.thing.internal;

import org.eclipse.smarthome.core.thing.Bridge;
import org.eclipse.smarthome.core.thing.ThingTypeUID;
import org.eclipse.smarthome.core.thing.ThingUID;

/**
 * Stand-in for Eclipse SmartHome's BridgeImpl.
 */
public class BridgeImpl extends ThingImpl implements Bridge {

	/**
	 * Has no getThings, unlike Eclipse SmartHome's.
	 */
	public BridgeImpl(ThingTypeUID thingTypeUID, ThingUID uid) {
		super(thingTypeUID, uid);
	}
}
