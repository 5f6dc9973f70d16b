package org.eclipse.smarthome.core.thing.binding;

import org.eclipse.smarthome.config.core.Configuration;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingTypeUID;
import org.eclipse.smarthome.core.thing.ThingUID;
import org.eclipse.smarthome.core.thing.internal.Activator;
import org.eclipse.smarthome.core.thing.internal.BridgeImpl;
import org.eclipse.smarthome.core.thing.internal.ThingImpl;
import org.eclipse.smarthome.core.thing.type.BridgeType;
import org.eclipse.smarthome.core.thing.type.ThingType;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

/**
 * Stand-in for Eclipse SmartHome's BaseThingHandlerFactory: makes things of the thing types it supports (from the
 * thing type registry bound to the {@link Activator}) and their handlers. Services it registers go to the bundle
 * context it was activated with; a factory never activated registers none.
 */
public abstract class BaseThingHandlerFactory {

	protected BundleContext bundleContext;

	public void activate(ComponentContext componentContext) {
		bundleContext = componentContext.getBundleContext();
	}

	public abstract boolean supportsThingType(ThingTypeUID thingTypeUID);

	protected abstract ThingHandler createHandler(Thing thing);

	public ThingHandler registerHandler(Thing thing) {
		ThingHandler handler = createHandler(thing);
		if (handler == null) {
			throw new IllegalStateException("No handler created for thing " + thing.getUID());
		}
		return handler;
	}

	/**
	 * The thing's handler goes: {@link #removeHandler(ThingHandler)} releases what was made for it.
	 */
	public void unregisterHandler(Thing thing) {
		if (thing.getHandler() != null) {
			removeHandler(thing.getHandler());
		}
	}

	protected void removeHandler(ThingHandler thingHandler) {
	}

	/**
	 * @return the new thing, or null if the thing type is not supported or not known to the thing type registry
	 */
	public Thing createThing(ThingTypeUID thingTypeUID, Configuration configuration, ThingUID thingUID,
			ThingUID bridgeUID) {
		ThingType thingType = Activator.getThingTypeRegistry() == null ? null
				: Activator.getThingTypeRegistry().getThingType(thingTypeUID);
		if (thingType == null || !supportsThingType(thingTypeUID)) {
			return null;
		}
		ThingImpl thing = thingType instanceof BridgeType ? new BridgeImpl(thingTypeUID, thingUID)
				: new ThingImpl(thingTypeUID, thingUID);
		thing.setBridgeUID(bridgeUID);
		thing.setLabel(thingType.getLabel());
		for (String key : configuration.getProperties().keySet()) {
			thing.getConfiguration().put(key, configuration.get(key));
		}
		return thing;
	}
}
