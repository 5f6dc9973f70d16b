package de.eq3.esh.binding.lightify.internal;

import de.eq3.esh.binding.lightify.handler.LightifyBridgeHandler;
import de.eq3.esh.binding.lightify.handler.LightifyLightHandler;
import de.eq3.esh.binding.lightify.internal.discovery.LightifyLightDiscovery;

import java.util.Hashtable;

import org.eclipse.smarthome.config.discovery.DiscoveryService;
import org.eclipse.smarthome.core.thing.Bridge;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingTypeUID;
import org.eclipse.smarthome.core.thing.binding.BaseThingHandlerFactory;
import org.eclipse.smarthome.core.thing.binding.ThingHandler;

/**
 * The {@link LightifyHandlerFactory} creates the handlers of lightify gateways, lights and groups. For each gateway
 * it registers a {@link LightifyLightDiscovery} that finds the gateway's lights and groups.
 */
public class LightifyHandlerFactory extends BaseThingHandlerFactory {

	@Override
	public boolean supportsThingType(ThingTypeUID thingTypeUID) {
		return LightifyBridgeHandler.SUPPORTED_THING_TYPES.contains(thingTypeUID)
				|| LightifyLightHandler.SUPPORTED_THING_TYPES.contains(thingTypeUID);
	}

	@Override
	protected ThingHandler createHandler(Thing thing) {
		if (LightifyBridgeHandler.SUPPORTED_THING_TYPES.contains(thing.getThingTypeUID())) {
			LightifyBridgeHandler handler = new LightifyBridgeHandler((Bridge) thing);
			if (bundleContext != null) {
				bundleContext.registerService(DiscoveryService.class.getName(), new LightifyLightDiscovery(handler),
						new Hashtable<String, Object>());
			}
			return handler;
		}
		if (LightifyLightHandler.SUPPORTED_THING_TYPES.contains(thing.getThingTypeUID())) {
			return new LightifyLightHandler(thing);
		}
		return null;
	}
}
