package org.eclipse.smarthome.core.thing.internal;

import org.eclipse.smarthome.config.core.ConfigDescriptionRegistry;
import org.eclipse.smarthome.core.thing.type.ChannelTypeRegistry;
import org.eclipse.smarthome.core.thing.type.ThingTypeRegistry;

/**
 * Stand-in for the activator of Eclipse SmartHome's thing bundle: holds the type registries in place of the OSGi
 * service binder.
 */
public class Activator {

	private static ThingTypeRegistry thingTypeRegistry;
	private static ChannelTypeRegistry channelTypeRegistry;
	private static ConfigDescriptionRegistry configDescriptionRegistry;

	public static void bindThingTypeRegistry(ThingTypeRegistry registry) {
		thingTypeRegistry = registry;
	}

	public static void bindChannelTypeRegistry(ChannelTypeRegistry registry) {
		channelTypeRegistry = registry;
	}

	public static void bindConfigDescriptionRegistry(ConfigDescriptionRegistry registry) {
		configDescriptionRegistry = registry;
	}

	public static ThingTypeRegistry getThingTypeRegistry() {
		return thingTypeRegistry;
	}
}
