package org.eclipse.smarthome.core.thing.type;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.smarthome.core.thing.ThingTypeUID;
import org.eclipse.smarthome.core.thing.binding.ThingTypeProvider;

/**
 * Stand-in for Eclipse SmartHome's ThingTypeRegistry: looks thing types up in its providers.
 */
public class ThingTypeRegistry {

	private final List<ThingTypeProvider> providers = new CopyOnWriteArrayList<>();

	public void addThingTypeProvider(ThingTypeProvider provider) {
		providers.add(provider);
	}

	public ThingType getThingType(ThingTypeUID thingTypeUID) {
		for (ThingTypeProvider provider : providers) {
			ThingType thingType = provider.getThingType(thingTypeUID, null);
			if (thingType != null) {
				return thingType;
			}
		}
		return null;
	}
}
