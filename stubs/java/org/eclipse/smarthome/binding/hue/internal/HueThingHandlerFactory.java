package org.eclipse.smarthome.binding.hue.internal;

import java.util.Hashtable;

import org.eclipse.smarthome.binding.hue.handler.HueBridgeHandler;
import org.eclipse.smarthome.binding.hue.handler.HueLightHandler;
import org.eclipse.smarthome.binding.hue.internal.discovery.HueLightDiscoveryService;
import org.eclipse.smarthome.config.discovery.DiscoveryService;
import org.eclipse.smarthome.core.thing.Bridge;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingTypeUID;
import org.eclipse.smarthome.core.thing.binding.BaseThingHandlerFactory;
import org.eclipse.smarthome.core.thing.binding.ThingHandler;

/**
 * Stand-in for the hue binding's HueThingHandlerFactory: creates the handlers of hue bridges and lights; for each
 * bridge it registers a {@link HueLightDiscoveryService} that reports the bridge's lights.
 */
public class HueThingHandlerFactory extends BaseThingHandlerFactory {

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
				bundleContext.registerService(DiscoveryService.class.getName(), new HueLightDiscoveryService(handler),
						new Hashtable<String, Object>());
			}
			return handler;
		}
		if (HueLightHandler.SUPPORTED_THING_TYPES.contains(thing.getThingTypeUID())) {
			return new HueLightHandler(thing);
		}
		return null;
	}
}
