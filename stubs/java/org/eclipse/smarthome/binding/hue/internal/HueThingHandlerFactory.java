package org.eclipse.smarthome.binding.hue.internal;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.smarthome.binding.hue.handler.HueBridgeHandler;
import org.eclipse.smarthome.binding.hue.handler.HueLightHandler;
import org.eclipse.smarthome.binding.hue.internal.discovery.HueLightDiscoveryService;
import org.eclipse.smarthome.config.discovery.DiscoveryService;
import org.eclipse.smarthome.core.thing.Bridge;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingTypeUID;
import org.eclipse.smarthome.core.thing.ThingUID;
import org.eclipse.smarthome.core.thing.binding.BaseThingHandlerFactory;
import org.eclipse.smarthome.core.thing.binding.ThingHandler;
import org.osgi.framework.ServiceRegistration;

/**
 * Stand-in for the hue binding's HueThingHandlerFactory: creates the handlers of hue bridges and lights; for each
 * bridge it registers a {@link HueLightDiscoveryService} that reports the bridge's lights, and unregisters it when the
 * bridge's handler is removed or made anew.
 */
public class HueThingHandlerFactory extends BaseThingHandlerFactory {

	private final Map<ThingUID, ServiceRegistration<?>> discoveryServiceRegs = new ConcurrentHashMap<>();

	@Override
	public boolean supportsThingType(ThingTypeUID thingTypeUID) {
		return HueBridgeHandler.SUPPORTED_THING_TYPES.contains(thingTypeUID)
				|| HueLightHandler.SUPPORTED_THING_TYPES.contains(thingTypeUID);
	}

	@Override
	protected ThingHandler createHandler(Thing thing) {
		if (HueBridgeHandler.SUPPORTED_THING_TYPES.contains(thing.getThingTypeUID())) {
			HueBridgeHandler handler = new HueBridgeHandler((Bridge) thing);
			if (bundleContext != null) {
				ServiceRegistration<?> former = discoveryServiceRegs.put(thing.getUID(), bundleContext.registerService(
						DiscoveryService.class.getName(), new HueLightDiscoveryService(handler), new Hashtable<String, Object>()));
				if (former != null) {
					former.unregister();
				}
			}
			return handler;
		}
		if (HueLightHandler.SUPPORTED_THING_TYPES.contains(thing.getThingTypeUID())) {
			return new HueLightHandler(thing);
		}
		return null;
	}

	@Override
	protected void removeHandler(ThingHandler thingHandler) {
		ServiceRegistration<?> serviceReg = discoveryServiceRegs.remove(thingHandler.getThing().getUID());
		if (serviceReg != null) {
			serviceReg.unregister();
		}
	}
}
