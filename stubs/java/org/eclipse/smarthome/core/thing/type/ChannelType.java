package org.eclipse.smarthome.core.thing.type;

import java.net.URI;
import java.util.Set;

import org.eclipse.smarthome.core.types.StateDescription;

/**
 * Stand-in for Eclipse SmartHome's ChannelType.
 */
public class ChannelType {

	private final ChannelTypeUID uid;

	/**
	 * Keeps only uid; Eclipse SmartHome's ChannelType also stores the other arguments.
	 */
	public ChannelType(ChannelTypeUID uid, boolean advanced, String itemType, String label, String description,
			String category, Set<String> tags, StateDescription state, URI configDescriptionURI) {
		this.uid = uid;
	}

	public ChannelTypeUID getUID() {
		return uid;
	}
}
