package org.eclipse.smarthome.core.thing.binding;

import java.util.Map;

import org.eclipse.smarthome.core.thing.ChannelUID;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingStatusInfo;
import org.eclipse.smarthome.core.types.Command;

/**
 * Stand-in for Eclipse SmartHome's ThingHandler.
 */
public interface ThingHandler {

	/**
	 * Eclipse SmartHome's ThingHandler also declares thingUpdated and handleRemoval, absent here.
	 */
	Thing getThing();

	void setCallback(ThingHandlerCallback callback);

	void initialize();

	void dispose();

	void handleCommand(ChannelUID channelUID, Command command);

	void handleConfigurationUpdate(Map<String, Object> configurationParameters);

	void bridgeStatusChanged(ThingStatusInfo bridgeStatusInfo);
}
