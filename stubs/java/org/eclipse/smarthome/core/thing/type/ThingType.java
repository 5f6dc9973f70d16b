package org.eclipse.smarthome.core.thing.type;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.core.thing.ThingTypeUID;

/**
 * Stand-in for Eclipse SmartHome's ThingType. Keeps what things are made from: UID, label and the URI of the
 * configuration description.
 */
public class ThingType {

	private final ThingTypeUID uid;
	private final String label;
	private final URI configDescriptionURI;

	public ThingType(ThingTypeUID uid, List<String> supportedBridgeTypeUIDs, String label, String description,
			List<ChannelDefinition> channelDefinitions, List<ChannelGroupDefinition> channelGroupDefinitions,
			Map<String, String> properties, URI configDescriptionURI) {
		this.uid = uid;
		this.label = label;
		this.configDescriptionURI = configDescriptionURI;
	}

	public ThingTypeUID getUID() {
		return uid;
	}

	public String getLabel() {
		return label;
	}

	public URI getConfigDescriptionURI() {
		return configDescriptionURI;
	}
}
