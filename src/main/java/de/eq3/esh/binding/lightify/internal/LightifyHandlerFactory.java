/*
 * Builds the handlers for gateway things and their light things. Each gateway handler also gets
 * its own light discovery service, registered in OSGi and remembered by the gateway's thing UID.
 * When a gateway handler is created again, the earlier registration is swapped out. When the
 * handler is removed, its registration is unregistered, so each gateway has at most one discovery
 * service registered through this factory.
 */
package de.eq3.esh.binding.lightify.internal;

import de.eq3.esh.binding.lightify.handler.LightifyBridgeHandler;
import de.eq3.esh.binding.lightify.handler.LightifyLightHandler;
import de.eq3.esh.binding.lightify.internal.discovery.LightifyLightDiscovery;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.smarthome.config.discovery.DiscoveryService;
import org.eclipse.smarthome.core.thing.Bridge;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingTypeUID;
import org.eclipse.smarthome.core.thing.ThingUID;
import org.eclipse.smarthome.core.thing.binding.BaseThingHandlerFactory;
import org.eclipse.smarthome.core.thing.binding.ThingHandler;
import org.osgi.framework.ServiceRegistration;

/**
 * The {@link LightifyHandlerFactory} creates the handlers of lightify gateways, lights and groups. For each gateway
 * it registers a {@link LightifyLightDiscovery} that finds the gateway's lights and groups, and unregisters it when the
 * gateway's handler is removed or made anew.
 */
public class LightifyHandlerFactory extends BaseThingHandlerFactory {

	/**
	 * Keyed by the gateway thing's UID; concurrent because handlers may be created and removed
	 * from different threads.
	 */
	private final Map<ThingUID, ServiceRegistration<?>> discoveryRegistrations = new ConcurrentHashMap<>();

	@Override
	public boolean supportsThingType(ThingTypeUID thingTypeUID) {
		return LightifyBridgeHandler.SUPPORTED_THING_TYPES.contains(thingTypeUID)
				|| LightifyLightHandler.SUPPORTED_THING_TYPES.contains(thingTypeUID);
	}

	@Override
	protected ThingHandler createHandler(Thing thing) {
		if (LightifyBridgeHandler.SUPPORTED_THING_TYPES.contains(thing.getThingTypeUID())) {
			LightifyBridgeHandler handler = new LightifyBridgeHandler((Bridge) thing);
			// Without a bundle context nothing is registered, but the gateway handler is still
			// returned.
			if (bundleContext != null) {
				// The new service is registered before the old one is removed, so the gateway
				// keeps a discovery throughout; put returns the registration it replaces for this
				// UID.
				ServiceRegistration<?> former = discoveryRegistrations.put(thing.getUID(), bundleContext.registerService(
						DiscoveryService.class.getName(), new LightifyLightDiscovery(handler), new Hashtable<String, Object>()));
				if (former != null) {
					former.unregister();
				}
			}
			return handler;
		}
		if (LightifyLightHandler.SUPPORTED_THING_TYPES.contains(thing.getThingTypeUID())) {
			return new LightifyLightHandler(thing);
		}
		// Null for a thing type that neither handler supports.
		return null;
	}

	@Override
	protected void removeHandler(ThingHandler thingHandler) {
		// For a light handler no entry exists, so this is a no-op.
		ServiceRegistration<?> registration = discoveryRegistrations.remove(thingHandler.getThing().getUID());
		if (registration != null) {
			registration.unregister();
		}
	}
}
