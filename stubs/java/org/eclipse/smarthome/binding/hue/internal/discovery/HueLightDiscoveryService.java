package org.eclipse.smarthome.binding.hue.internal.discovery;

import static org.eclipse.smarthome.binding.hue.HueBindingConstants.*;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.smarthome.binding.hue.handler.HueBridgeHandler;
import org.eclipse.smarthome.binding.hue.handler.HueLightHandler;
import org.eclipse.smarthome.binding.hue.handler.LightStatusListener;
import org.eclipse.smarthome.config.discovery.AbstractDiscoveryService;
import org.eclipse.smarthome.config.discovery.DiscoveryResultBuilder;
import org.eclipse.smarthome.core.thing.ThingTypeUID;
import org.eclipse.smarthome.core.thing.ThingUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the hue binding's HueLightDiscoveryService: reports the lights of one bridge, those its handler
 * finds and, on a scan, those it has found, as {@code hue:<type>:<bridge>:<lightId>} with the configuration
 * {@code lightId}; the thing type follows the light's type ("Extended color light" is 0210).
 */
public class HueLightDiscoveryService extends AbstractDiscoveryService implements LightStatusListener {

	private static final Map<String, String> TYPE_TO_ZIGBEE_ID = new HashMap<>();

	static {
		TYPE_TO_ZIGBEE_ID.put("on_off_light", "0000");
		TYPE_TO_ZIGBEE_ID.put("on_off_plug_in_unit", "0010");
		TYPE_TO_ZIGBEE_ID.put("dimmable_light", "0100");
		TYPE_TO_ZIGBEE_ID.put("dimmable_plug_in_unit", "0110");
		TYPE_TO_ZIGBEE_ID.put("color_light", "0200");
		TYPE_TO_ZIGBEE_ID.put("extended_color_light", "0210");
		TYPE_TO_ZIGBEE_ID.put("color_temperature_light", "0220");
	}

	private final Logger logger = LoggerFactory.getLogger(HueLightDiscoveryService.class);

	private final HueBridgeHandler bridgeHandler;

	public HueLightDiscoveryService(HueBridgeHandler bridgeHandler) {
		super(HueLightHandler.SUPPORTED_THING_TYPES);
		this.bridgeHandler = bridgeHandler;
		bridgeHandler.registerLightStatusListener(this);
	}

	@Override
	protected void startScan() {
		for (Map.Entry<String, JsonObject> light : bridgeHandler.getLights().entrySet()) {
			onLightAdded(light.getKey(), light.getValue());
		}
	}

	@Override
	public void onLightAdded(String lightId, JsonObject light) {
		String zigbeeId = TYPE_TO_ZIGBEE_ID.get(light.getString("type", "").replaceAll("[^a-zA-Z0-9_]", "_").toLowerCase());
		if (zigbeeId == null) {
			logger.debug("light {} of unknown type {} left out", lightId, light.getString("type"));
			return;
		}
		ThingUID bridgeUID = bridgeHandler.getThing().getUID();
		Map<String, Object> properties = new HashMap<>();
		properties.put(LIGHT_ID, lightId);
		thingDiscovered(DiscoveryResultBuilder.create(new ThingUID(new ThingTypeUID(BINDING_ID, zigbeeId), bridgeUID,
				lightId)).withBridge(bridgeUID).withLabel(light.getString("name")).withProperties(properties).build());
	}
}
