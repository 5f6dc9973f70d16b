package org.eclipse.smarthome.core.thing.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.smarthome.core.common.registry.Provider;
import org.eclipse.smarthome.core.common.registry.RegistryChangeListener;
import org.eclipse.smarthome.core.events.EventPublisher;
import org.eclipse.smarthome.core.thing.ManagedThingProvider;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingRegistry;
import org.eclipse.smarthome.core.thing.ThingUID;
import org.eclipse.smarthome.core.thing.events.ThingEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Eclipse SmartHome's ThingRegistryImpl: holds the things of its providers, stores added things through
 * the managed provider and tells trackers, listeners and the event publisher about changes.
 */
public class ThingRegistryImpl implements ThingRegistry {

	private final Logger logger = LoggerFactory.getLogger(ThingRegistryImpl.class);

	private final Map<ThingUID, Thing> things = new ConcurrentHashMap<>();
	private final List<ThingTracker> trackers = new CopyOnWriteArrayList<>();
	private final List<RegistryChangeListener<Thing>> listeners = new CopyOnWriteArrayList<>();
	private ManagedThingProvider managedProvider;
	private EventPublisher eventPublisher;

	public void setManagedProvider(ManagedThingProvider managedProvider) {
		this.managedProvider = managedProvider;
	}

	public void setEventPublisher(EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}

	public void addProvider(Provider<Thing> provider) {
		for (Thing thing : provider.getAll()) {
			things.put(thing.getUID(), thing);
			notifyAdded(thing);
		}
	}

	/** adds the tracker and tells it about the things there are, bridges first */
	public void addThingTracker(ThingTracker tracker) {
		trackers.add(tracker);
		List<Thing> present = new ArrayList<>(things.values());
		present.sort(Comparator.comparing(thing -> thing.getBridgeUID() != null));
		for (Thing thing : present) {
			tracker.thingAdded(thing);
		}
	}

	public void addRegistryChangeListener(RegistryChangeListener<Thing> listener) {
		listeners.add(listener);
	}

	@Override
	public Collection<Thing> getAll() {
		return new ArrayList<>(things.values());
	}

	@Override
	public Thing get(ThingUID uid) {
		return things.get(uid);
	}

	@Override
	public Thing add(Thing thing) {
		// Without a managed provider the thing is still kept; Eclipse SmartHome's add throws
		// IllegalStateException then.
		if (things.putIfAbsent(thing.getUID(), thing) != null) {
			throw new IllegalStateException("Thing " + thing.getUID() + " is already in the registry");
		}
		if (managedProvider != null) {
			managedProvider.add(thing);
		}
		notifyAdded(thing);
		post(ThingEvent.ADDED, thing, thing.getLabel());
		return thing;
	}

	public void update(Thing thing) {
		things.put(thing.getUID(), thing);
		if (managedProvider != null) {
			managedProvider.update(thing);
		}
		for (ThingTracker tracker : trackers) {
			tracker.thingUpdated(thing);
		}
		for (RegistryChangeListener<Thing> listener : listeners) {
			// The listener gets the new thing as both old and new element; Eclipse SmartHome
			// passes the former one as old.
			listener.updated(thing, thing);
		}
		post(ThingEvent.UPDATED, thing, thing.getLabel());
	}

	@Override
	public Thing remove(ThingUID uid) {
		// Removes at once; Eclipse SmartHome's remove only starts removal, letting the handler
		// prepare, and forceRemove drops the thing.
		Thing thing = things.remove(uid);
		if (thing == null) {
			return null;
		}
		if (managedProvider != null) {
			managedProvider.remove(uid);
		}
		for (ThingTracker tracker : trackers) {
			tracker.thingRemoved(thing);
		}
		for (RegistryChangeListener<Thing> listener : listeners) {
			listener.removed(thing);
		}
		post(ThingEvent.REMOVED, thing, thing.getLabel());
		return thing;
	}

	private void notifyAdded(Thing thing) {
		for (ThingTracker tracker : trackers) {
			tracker.thingAdded(thing);
		}
		for (RegistryChangeListener<Thing> listener : listeners) {
			listener.added(thing);
		}
	}

	private void post(String type, Thing thing, String payload) {
		if (eventPublisher != null) {
			try {
				eventPublisher.post(new ThingEvent(type, thing.getUID(), payload));
			} catch (Exception e) {
				logger.error("Event {} for thing {} could not be posted", type, thing.getUID(), e);
			}
		}
	}
}
