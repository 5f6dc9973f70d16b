package de.eq3.eshlight.runtime;

import org.eclipse.smarthome.config.core.ConfigDescriptionRegistry;
import org.eclipse.smarthome.config.discovery.DiscoveryResult;
import org.eclipse.smarthome.core.thing.ThingRegistry;
import org.eclipse.smarthome.core.thing.type.ThingTypeRegistry;

/**
 * Inbox that only keeps the discovery results of things not yet in the thing registry, until they are approved.
 */
public class TemporaryInBox extends AbstractInBox {

	public TemporaryInBox(ThingTypeRegistry thingTypeRegistry, ThingRegistry thingRegistry,
			ConfigDescriptionRegistry configDescriptionRegistry) {
		super(thingTypeRegistry, thingRegistry, configDescriptionRegistry);
	}

	@Override
	public boolean add(DiscoveryResult result) {
		if (result == null || thingRegistry.get(result.getThingUID()) != null) {
			return false;
		}
		return getResults().putIfAbsent(result.getThingUID(), result) == null;
	}
}
