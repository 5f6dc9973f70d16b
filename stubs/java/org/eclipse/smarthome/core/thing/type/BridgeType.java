package org.eclipse.smarthome.core.thing.type;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.core.thing.ThingTypeUID;

/**
 * Stand-in for Eclipse SmartHome's BridgeType: the thing type of bridges.
 */
public class BridgeType extends ThingType {

	public BridgeType(ThingTypeUID uid, List<String> supportedBridgeTypeUIDs, String label, String description,
			List<ChannelDefinition> channelDefinitions, List<ChannelGroupDefinition> channelGroupDefinitions,
			Map<String, String> properties, URI configDescriptionURI) {
		super(uid, supportedBridgeTypeUIDs, label, description, channelDefinitions, channelGroupDefinitions,
				properties, configDescriptionURI);
	}
}
