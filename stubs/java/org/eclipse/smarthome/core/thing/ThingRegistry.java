package org.eclipse.smarthome.core.thing;

import java.util.Collection;

/**
 * Stand-in for Eclipse SmartHome's ThingRegistry.
 */
public interface ThingRegistry {

	Collection<Thing> getAll();

	Thing get(ThingUID uid);

	Thing add(Thing thing);

	Thing remove(ThingUID uid);
}
