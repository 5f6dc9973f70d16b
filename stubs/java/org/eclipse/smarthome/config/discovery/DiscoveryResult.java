package org.eclipse.smarthome.config.discovery;

import java.util.Map;

import org.eclipse.smarthome.core.thing.ThingTypeUID;
import org.eclipse.smarthome.core.thing.ThingUID;

/**
 * Stand-in for Eclipse SmartHome's DiscoveryResult: a thing found by a discovery service.
 */
public interface DiscoveryResult {

	ThingUID getThingUID();

	ThingTypeUID getThingTypeUID();

	String getBindingId();

	ThingUID getBridgeUID();

	Map<String, Object> getProperties();

	String getLabel();
}
