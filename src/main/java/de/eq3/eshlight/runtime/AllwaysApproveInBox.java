/*
 * Takes discovery results into an inbox and approves each new one straight away, with no manual
 * confirmation step. A result is turned away when it is null, when it would be a second
 * bridge-less lightify thing, or when its UID is already known. A UID counts as known if it is in
 * the thing registry or already in the inbox. If a thing with that UID already exists, the
 * result's properties are still merged into that thing's configuration.
 */
package de.eq3.eshlight.runtime;

import java.util.Collection;

import org.eclipse.smarthome.config.core.ConfigDescriptionRegistry;
import org.eclipse.smarthome.config.discovery.DiscoveryResult;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingRegistry;
import org.eclipse.smarthome.core.thing.ThingUID;
import org.eclipse.smarthome.core.thing.type.ThingTypeRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AllwaysApproveInBox extends AbstractInBox{
	
	private final Logger logger = LoggerFactory.getLogger(AllwaysApproveInBox.class);


	public AllwaysApproveInBox(ThingTypeRegistry thingTypeRegistry, ThingRegistry thingRegistry,
			ConfigDescriptionRegistry configDescriptionRegistry) {
		super(thingTypeRegistry, thingRegistry, configDescriptionRegistry);
	}



	@Override
	public boolean add(DiscoveryResult result) {
		if (result == null) {
			return false;
		}
		// At most one bridge-less lightify thing is allowed. A new bridge-less lightify result is
		// dropped when any registry thing has no bridge and the binding id lightify, whatever that
		// thing's UID is.
		if (result.getBridgeUID() == null && result.getBindingId().equals("lightify")) {
			Collection<Thing> all = thingRegistry.getAll();
			for (Thing thing : all) {
				if (thing.getBridgeUID() == null && thing.getUID().getBindingId().equals("lightify")) {
					logger.debug("Lightify Gateway already present as thing in the ThingRegistry");
					return false;
				}
			}
		}
		ThingUID thingUID = result.getThingUID();
		Thing thing = thingRegistry.get(thingUID);
		if (thing == null) {
			logger.debug("try to add discover result {} to inbox", thingUID);
			DiscoveryResult inboxResult = get(thingUID);
			if (inboxResult == null) {
				logger.debug("discover result not in inbox ==> add to inbox");
				// The result is stored in the inbox map first and then approved with a null second
				// argument. This is the only path that returns true.
				getResults().put(thingUID, result);
				approve(thingUID, null);
				return true;
			} else {
				logger.debug("Discovery result with thing '{}' not added as inbox entry. It is already present in the inbox.",
						thingUID);
			}
		} else {
			logger.debug(
					"Discovery result with thing '{}' not added as inbox entry. It is already present as thing in the ThingRegistry.",
					thingUID);
			// Even when the configuration is updated, add still reports false.
			boolean updated = synchronizeConfiguration(result.getProperties(), thing.getConfiguration());
			if (updated) {
				logger.debug("The configuration for thing '{}' is updated...", thingUID);
			}
		}
		return false;
	}

}
