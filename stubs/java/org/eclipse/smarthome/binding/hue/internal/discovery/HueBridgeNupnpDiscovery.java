package org.eclipse.smarthome.binding.hue.internal.discovery;

import static org.eclipse.smarthome.binding.hue.HueBindingConstants.*;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.smarthome.binding.hue.internal.HueBridge;
import org.eclipse.smarthome.config.discovery.AbstractDiscoveryService;
import org.eclipse.smarthome.config.discovery.DiscoveryResultBuilder;
import org.eclipse.smarthome.core.thing.ThingUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the hue binding's HueBridgeNupnpDiscovery: asks the hue lookup service (system property
 * {@code Hue.Nupnp.Url}, default on 127.0.0.1) for the bridges of the network, keeps those whose id is a bridge id
 * and whose {@code description.xml} names a Philips hue, and reports each as {@code hue:bridge:<serial>} with its
 * {@code ipAddress} and {@code serialNumber}.
 */
public class HueBridgeNupnpDiscovery extends AbstractDiscoveryService {

	/** runs reach only 127.0.0.1; the vendor's lookup service is https://www.meethue.com/api/nupnp */
	private static final String DEFAULT_NUPNP_URL = "http://127.0.0.1/api/nupnp";
	private static final String BRIDGE_INDICATOR = "fffe";
	private static final String MODEL_NAME_PHILIPS_HUE = "<modelName>Philips hue";

	private final Logger logger = LoggerFactory.getLogger(HueBridgeNupnpDiscovery.class);

	public HueBridgeNupnpDiscovery() {
		super(Collections.singleton(THING_TYPE_BRIDGE));
	}

	@Override
	protected void startScan() {
		JsonArray bridges;
		try {
			bridges = new JsonArray(HueBridge.request("GET", System.getProperty("Hue.Nupnp.Url", DEFAULT_NUPNP_URL), null));
		} catch (IOException e) {
			logger.debug("hue lookup service not reached: {}", e.getMessage());
			return;
		}
		for (int i = 0; i < bridges.size(); i++) {
			JsonObject bridge = bridges.getJsonObject(i);
			String id = bridge.getString("id");
			String host = bridge.getString("internalipaddress");
			if (host == null || id == null || id.length() < 10 || !id.substring(6, 10).equals(BRIDGE_INDICATOR)
					|| !isHueBridge(host)) {
				continue;
			}
			String serialNumber = id.substring(0, 6) + id.substring(10);
			Map<String, Object> properties = new HashMap<>();
			properties.put(HOST, host);
			properties.put(SERIAL_NUMBER, serialNumber);
			thingDiscovered(DiscoveryResultBuilder.create(new ThingUID(THING_TYPE_BRIDGE, serialNumber))
					.withLabel("Philips hue (" + host + ")").withProperties(properties).build());
		}
	}

	private boolean isHueBridge(String host) {
		try {
			return HueBridge.request("GET", "http://" + host + "/description.xml", null).contains(MODEL_NAME_PHILIPS_HUE);
		} catch (IOException e) {
			logger.debug("no hue bridge at {}: {}", host, e.getMessage());
			return false;
		}
	}
}
