package org.eclipse.smarthome.core.thing.type;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Eclipse SmartHome's ChannelTypeRegistry: collects the channel type providers.
 */
public class ChannelTypeRegistry {

	private final List<ChannelTypeProvider> providers = new CopyOnWriteArrayList<>();

	public void addChannelTypeProvider(ChannelTypeProvider provider) {
		providers.add(provider);
	}
}
