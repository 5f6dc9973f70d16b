/*
 * Gives each thing reported through the ThingTracker calls a handler, and keeps every added or
 * updated thing in a concurrent map keyed by UID until it is removed. thingAdded takes the first
 * registered factory that supports the thing's type, attaches the one shared ThingHandlerCallback
 * and initializes the handler. Handlers report status through that callback, which stores it,
 * posts an event on a real status change and passes bridge changes to the handlers of things whose
 * bridge UID matches. sendCommand finds its target in the same map. The event publisher, registry
 * and managed provider are null-checked wherever they are used, so they may be set at any time.
 */
package de.eq3.eshlight.runtime;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.smarthome.config.core.ConfigDescriptionRegistry;
import org.eclipse.smarthome.core.events.EventPublisher;
import org.eclipse.smarthome.core.thing.Bridge;
import org.eclipse.smarthome.core.thing.ChannelUID;
import org.eclipse.smarthome.core.thing.ManagedThingProvider;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingStatus;
import org.eclipse.smarthome.core.thing.ThingStatusDetail;
import org.eclipse.smarthome.core.thing.ThingStatusInfo;
import org.eclipse.smarthome.core.thing.ThingUID;
import org.eclipse.smarthome.core.thing.binding.BaseThingHandlerFactory;
import org.eclipse.smarthome.core.thing.binding.ThingHandler;
import org.eclipse.smarthome.core.thing.binding.ThingHandlerCallback;
import org.eclipse.smarthome.core.thing.events.ThingEvent;
import org.eclipse.smarthome.core.thing.internal.ThingRegistryImpl;
import org.eclipse.smarthome.core.thing.internal.ThingTracker;
import org.eclipse.smarthome.core.thing.type.ThingTypeRegistry;
import org.eclipse.smarthome.core.types.Command;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the things of the thing registry their handlers: a thing added gets the handler of the first factory
 * supporting its (known) thing type, which is initialized at once. Status changes of bridges go on to the handlers of
 * their things; configuration changes are stored through the managed thing provider.
 */
public class ThingManager implements ThingTracker {

	private Logger logger = LoggerFactory.getLogger(ThingManager.class);

	private final ThingTypeRegistry thingTypeRegistry;
	private final ConfigDescriptionRegistry configDescriptionRegistry;
	private EventPublisher eventPublisher;
	private ThingRegistryImpl thingRegistry;
	private ManagedThingProvider managedThingProvider;
	/**
	 * Kept in the order added, and thingAdded and thingRemoved both take the first supporting
	 * factory; since this list is only appended to, removal reaches the factory that registered
	 * the handler.
	 */
	private final List<BaseThingHandlerFactory> factories = new CopyOnWriteArrayList<>();
	/**
	 * Also holds things without handlers; bridge fan-out and command routing read only this map.
	 */
	private final Map<ThingUID, Thing> things = new ConcurrentHashMap<>();

	private final ThingHandlerCallback callback = new ThingHandlerCallback() {
		@Override
		public void statusUpdated(Thing thing, ThingStatusInfo statusInfo) {
			// Status info is always stored, but the event and bridge fan-out happen only when the
			// status value changes: ONLINE followed by ONLINE with another detail is stored
			// silently.
			ThingStatus former = thing.getStatus();
			thing.setStatusInfo(statusInfo);
			if (former == statusInfo.getStatus()) {
				return;
			}
			logger.debug("thing {} is {}", thing.getUID(), statusInfo);
			if (eventPublisher != null) {
				eventPublisher.post(new ThingEvent(ThingEvent.STATUS_INFO_CHANGED, thing.getUID(), statusInfo.toString()));
			}
			if (thing instanceof Bridge) {
				for (Thing child : things.values()) {
					if (thing.getUID().equals(child.getBridgeUID()) && child.getHandler() != null) {
						// A child handler that throws is logged, and the remaining children still
						// get the change.
						try {
							child.getHandler().bridgeStatusChanged(statusInfo);
						} catch (Exception e) {
							logger.error("handler of {} failed on bridge status {}", child.getUID(), statusInfo, e);
						}
					}
				}
			}
		}

		@Override
		public void thingUpdated(Thing thing) {
			if (managedThingProvider != null) {
				managedThingProvider.update(thing);
			}
		}

		@Override
		public Bridge getBridge(ThingUID bridgeUID) {
			// Uses the registry once it is set, otherwise this manager's own map; a missing thing
			// or one that is not a Bridge gives null.
			Thing bridge = thingRegistry != null ? thingRegistry.get(bridgeUID) : things.get(bridgeUID);
			return bridge instanceof Bridge ? (Bridge) bridge : null;
		}
	};

	public ThingManager(ThingTypeRegistry thingTypeRegistry, ConfigDescriptionRegistry configDescriptionRegistry) {
		this.thingTypeRegistry = thingTypeRegistry;
		this.configDescriptionRegistry = configDescriptionRegistry;
	}

	public void setEventPublisher(EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}

	public void setThingRegistry(ThingRegistryImpl thingRegistry) {
		this.thingRegistry = thingRegistry;
	}

	public void setManagedThingProvider(ManagedThingProvider managedThingProvider) {
		this.managedThingProvider = managedThingProvider;
	}

	public void addThingHandlerFactory(BaseThingHandlerFactory factory) {
		factories.add(factory);
	}

	@Override
	public void thingAdded(Thing thing) {
		// Stored before the type check, so a thing of unknown type stays listed, though commands
		// and bridge changes skip it because it has no handler.
		things.put(thing.getUID(), thing);
		if (thingTypeRegistry.getThingType(thing.getThingTypeUID()) == null) {
			logger.warn("thing {} is of unknown type {}, it gets no handler", thing.getUID(), thing.getThingTypeUID());
			return;
		}
		for (BaseThingHandlerFactory factory : factories) {
			if (factory.supportsThingType(thing.getThingTypeUID())) {
				try {
					ThingHandler handler = factory.registerHandler(thing);
					// Callback and handler are attached before the status update and initialize,
					// so the handler can already report status from within initialize.
					handler.setCallback(callback);
					thing.setHandler(handler);
					// Goes through the callback so an event is posted; a thing already
					// INITIALIZING posts nothing.
					callback.statusUpdated(thing,
							new ThingStatusInfo(ThingStatus.INITIALIZING, ThingStatusDetail.NONE, null));
					handler.initialize();
				} catch (Exception e) {
					logger.error("handler of thing {} could not be initialized", thing.getUID(), e);
					// Any failure of registerHandler or initialize ends here; a failing initialize
					// leaves the handler attached to the thing.
					callback.statusUpdated(thing, new ThingStatusInfo(ThingStatus.UNINITIALIZED,
							ThingStatusDetail.HANDLER_INITIALIZING_ERROR, e.getMessage()));
				}
				// Only the first supporting factory is tried, even when it failed.
				return;
			}
		}
		logger.warn("no handler factory for thing {}", thing.getUID());
	}

	@Override
	public void thingRemoved(Thing thing) {
		things.remove(thing.getUID());
		ThingHandler handler = thing.getHandler();
		if (handler != null) {
			handler.dispose();
			for (BaseThingHandlerFactory factory : factories) {
				if (factory.supportsThingType(thing.getThingTypeUID())) {
					factory.unregisterHandler(thing);
					break;
				}
			}
			thing.setHandler(null);
		}
		// Set directly rather than through the callback, so removal posts no event and reaches no
		// bridge children.
		thing.setStatusInfo(new ThingStatusInfo(ThingStatus.REMOVED, ThingStatusDetail.NONE, null));
	}

	@Override
	public void thingUpdated(Thing thing) {
		// Only replaces the map entry; the handler is neither re-created nor re-initialized.
		things.put(thing.getUID(), thing);
	}

	/**
	 * hands the command to the handler of the channel's thing
	 */
	public void sendCommand(ChannelUID channelUID, Command command) {
		Thing thing = things.get(channelUID.getThingUID());
		if (thing == null || thing.getHandler() == null) {
			logger.warn("command {} for {} dropped: no such thing or no handler", command, channelUID);
			return;
		}
		thing.getHandler().handleCommand(channelUID, command);
	}
}
