package org.eclipse.smarthome.core.thing;

import java.util.Map;

import org.eclipse.smarthome.config.core.Configuration;
import org.eclipse.smarthome.core.thing.binding.ThingHandler;

/**
 * Stand-in for Eclipse SmartHome's Thing.
 */
public interface Thing {

	ThingUID getUID();

	ThingUID getBridgeUID();

	ThingTypeUID getThingTypeUID();

	String getLabel();

	void setLabel(String label);

	Configuration getConfiguration();

	Map<String, String> getProperties();

	void setProperty(String name, String value);

	ThingHandler getHandler();

	void setHandler(ThingHandler handler);

	ThingStatus getStatus();

	ThingStatusInfo getStatusInfo();

	void setStatusInfo(ThingStatusInfo statusInfo);
}
