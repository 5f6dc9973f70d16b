/*
 * Reports the lights and groups of one gateway as discovery results under that gateway's thing.
 * Results come from two sources. The gateway's bridge handler calls the listener methods as lights
 * and groups appear. startScan feeds the handler's current paired lights and groups through the
 * same methods. A light whose formatted type is not among the supported thing types is dropped.
 * Removed lights are not withdrawn from the results.
 */
package de.eq3.esh.binding.lightify.internal.discovery;

import de.eq3.esh.binding.lightify.LightifyBindingConstants;
import de.eq3.esh.binding.lightify.handler.LightStatusListener;
import de.eq3.esh.binding.lightify.handler.LightifyBridgeHandler;
import de.eq3.esh.binding.lightify.handler.LightifyLightHandler;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.smarthome.config.discovery.AbstractDiscoveryService;
import org.eclipse.smarthome.config.discovery.DiscoveryResultBuilder;
import org.eclipse.smarthome.core.thing.ThingTypeUID;
import org.eclipse.smarthome.core.thing.ThingUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.m7n.lightify.Connection;
import se.m7n.lightify.Group;
import se.m7n.lightify.Light;

/**
 * The {@link LightifyLightDiscovery} reports the lights and groups of one lightify gateway: those the bridge handler
 * tells about and, on a scan, those the gateway lists. A light's thing type follows its type byte
 * ({@code lightify:0x000A} for type 0x0A), its thing id is its address; a group is an extended colour light whose thing
 * id is the group index.
 */
public class LightifyLightDiscovery extends AbstractDiscoveryService implements LightStatusListener {

	private Logger logger = LoggerFactory.getLogger(LightifyLightDiscovery.class);

	/**
	 * The gateway whose thing UID becomes the bridge of every result.
	 */
	private final LightifyBridgeHandler bridgeHandler;

	public LightifyLightDiscovery(LightifyBridgeHandler bridgeHandler) {
		super(LightifyLightHandler.SUPPORTED_THING_TYPES);
		this.bridgeHandler = bridgeHandler;
		// Registering in the constructor means lights announced by the handler are reported from
		// the moment the service exists, even before any scan.
		bridgeHandler.registerLightListener(this);
	}

	@Override
	protected void startScan() {
		Map<Light.Address, Light> lights = bridgeHandler.getPairedLights();
		// The handler may return null maps; they are skipped rather than treated as empty.
		if (lights != null) {
			for (Light light : lights.values()) {
				// A null connection is passed because onLightAdded and onGroupAdded do not use it.
				onLightAdded(null, light);
			}
		}
		Map<String, Group> groups = bridgeHandler.getGroups();
		if (groups != null) {
			for (Group group : groups.values()) {
				onGroupAdded(null, group);
			}
		}
	}

	@Override
	public void onLightAdded(Connection lightifyClient, Light light) {
		ThingTypeUID thingTypeUID = new ThingTypeUID(LightifyBindingConstants.BINDING_ID,
				String.format("0x%04X", light.type()));
		if (!getSupportedThingTypes().contains(thingTypeUID)) {
			logger.debug("light {} of unknown type {} left out", light.name(), thingTypeUID);
			return;
		}
		// The light's address text is the thing id and is also stored as its address property.
		discovered(thingTypeUID, light.address().toString(), light.name(), false);
	}

	@Override
	public void onGroupAdded(Connection lightifyClient, Group group) {
		// Every group is reported as an extended colour light, with its index as id: group 3 gets
		// id "3".
		discovered(LightifyBindingConstants.THING_TYPE_EXT_COLOR_LIGHT, String.valueOf(group.idx()), group.name(),
				true);
	}

	@Override
	public void onLightStateChanged(Connection lightifyClient, Light light) {
	}

	@Override
	public void onLightRemoved(Connection lightifyClient, Light light) {
	}

	private void discovered(ThingTypeUID thingTypeUID, String id, String label, boolean group) {
		ThingUID bridgeUID = bridgeHandler.getThing().getUID();
		Map<String, Object> properties = new HashMap<>();
		properties.put(LightifyBindingConstants.GROUP, String.valueOf(group));
		properties.put(LightifyBindingConstants.LIGHT_ADDRESS, id);
		// The thing UID nests the id under the gateway's UID, and GROUP is stored as the text
		// "true" or "false".
		thingDiscovered(DiscoveryResultBuilder.create(new ThingUID(thingTypeUID, bridgeUID, id)).withBridge(bridgeUID)
				.withLabel(label).withProperties(properties).build());
	}
}
