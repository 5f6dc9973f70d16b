package de.eq3.eshlight.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.smarthome.config.core.ConfigDescription;
import org.eclipse.smarthome.config.core.ConfigDescriptionParameter;
import org.eclipse.smarthome.config.core.ConfigDescriptionRegistry;
import org.eclipse.smarthome.config.core.Configuration;
import org.eclipse.smarthome.config.discovery.DiscoveryListener;
import org.eclipse.smarthome.config.discovery.DiscoveryResult;
import org.eclipse.smarthome.config.discovery.DiscoveryService;
import org.eclipse.smarthome.core.common.registry.RegistryChangeListener;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingRegistry;
import org.eclipse.smarthome.core.thing.ThingUID;
import org.eclipse.smarthome.core.thing.binding.BaseThingHandlerFactory;
import org.eclipse.smarthome.core.thing.type.ThingType;
import org.eclipse.smarthome.core.thing.type.ThingTypeRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inbox of discovery results, kept in memory. What a subclass does with a new result is up to {@link #add}; an
 * approved result becomes a thing of the thing registry and leaves the inbox.
 */
public abstract class AbstractInBox implements DiscoveryListener, RegistryChangeListener<Thing> {

	private final Logger logger = LoggerFactory.getLogger(AbstractInBox.class);

	private final ThingTypeRegistry thingTypeRegistry;
	protected final ThingRegistry thingRegistry;
	private final ConfigDescriptionRegistry configDescriptionRegistry;
	private final Map<ThingUID, DiscoveryResult> results = new ConcurrentHashMap<>();
	private final List<BaseThingHandlerFactory> factories = new CopyOnWriteArrayList<>();

	public AbstractInBox(ThingTypeRegistry thingTypeRegistry, ThingRegistry thingRegistry,
			ConfigDescriptionRegistry configDescriptionRegistry) {
		this.thingTypeRegistry = thingTypeRegistry;
		this.thingRegistry = thingRegistry;
		this.configDescriptionRegistry = configDescriptionRegistry;
	}

	/**
	 * @return true if the result was taken into the inbox
	 */
	public abstract boolean add(DiscoveryResult result);

	public void addThingHandlerFactory(BaseThingHandlerFactory factory) {
		factories.add(factory);
	}

	public DiscoveryResult get(ThingUID thingUID) {
		return results.get(thingUID);
	}

	public Map<ThingUID, DiscoveryResult> getResults() {
		return results;
	}

	public List<DiscoveryResult> getAll() {
		return new ArrayList<>(results.values());
	}

	/**
	 * Makes the thing of an inbox entry and adds it to the thing registry. Properties of the result that the thing
	 * type's configuration description names go into the configuration, the others become thing properties.
	 *
	 * @param label the thing's label, null for the label of the result
	 * @return the thing, or null if there is no such entry or no factory makes its thing
	 */
	public Thing approve(ThingUID thingUID, String label) {
		DiscoveryResult result = results.get(thingUID);
		if (result == null) {
			logger.warn("no inbox entry for thing {}", thingUID);
			return null;
		}
		Set<String> parameterNames = configurationParameters(thingTypeRegistry.getThingType(result.getThingTypeUID()));
		Map<String, Object> configuration = new HashMap<>();
		Map<String, String> properties = new HashMap<>();
		for (Map.Entry<String, Object> entry : result.getProperties().entrySet()) {
			if (parameterNames.contains(entry.getKey())) {
				configuration.put(entry.getKey(), entry.getValue());
			} else {
				properties.put(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
		for (BaseThingHandlerFactory factory : factories) {
			if (factory.supportsThingType(result.getThingTypeUID())) {
				Thing thing = factory.createThing(result.getThingTypeUID(), new Configuration(configuration), thingUID,
						result.getBridgeUID());
				if (thing == null) {
					break;
				}
				thing.setLabel(label != null ? label : result.getLabel());
				for (Map.Entry<String, String> property : properties.entrySet()) {
					thing.setProperty(property.getKey(), property.getValue());
				}
				results.remove(thingUID);
				return thingRegistry.add(thing);
			}
		}
		logger.warn("no thing can be made for inbox entry {}", result);
		return null;
	}

	/**
	 * Takes the values of the properties that the configuration holds into it.
	 *
	 * @return true if a value changed
	 */
	public boolean synchronizeConfiguration(Map<String, Object> properties, Configuration config) {
		boolean changed = false;
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			if (config.containsKey(entry.getKey()) && !Objects.equals(config.get(entry.getKey()), entry.getValue())) {
				config.put(entry.getKey(), entry.getValue());
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public void thingDiscovered(DiscoveryService source, DiscoveryResult result) {
		add(result);
	}

	@Override
	public void added(Thing thing) {
		results.remove(thing.getUID());
	}

	@Override
	public void removed(Thing thing) {
	}

	@Override
	public void updated(Thing oldThing, Thing thing) {
	}

	private Set<String> configurationParameters(ThingType thingType) {
		Set<String> names = new HashSet<>();
		if (thingType != null && thingType.getConfigDescriptionURI() != null) {
			ConfigDescription description = configDescriptionRegistry
					.getConfigDescription(thingType.getConfigDescriptionURI());
			if (description != null) {
				for (ConfigDescriptionParameter parameter : description.getParameters()) {
					names.add(parameter.getName());
				}
			}
		}
		return names;
	}
}
