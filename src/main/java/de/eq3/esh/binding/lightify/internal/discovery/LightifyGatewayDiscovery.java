/*
 * Probes each host named in a system property by opening a Connection and requesting the status of
 * all lights. Each host that answers without an IOException is reported as a gateway with a fixed
 * serial and a URL built from the host. A host that fails is logged at debug level and skipped,
 * and the scan moves on.
 */
package de.eq3.esh.binding.lightify.internal.discovery;

import de.eq3.esh.binding.lightify.LightifyBindingConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.smarthome.config.discovery.AbstractDiscoveryService;
import org.eclipse.smarthome.config.discovery.DiscoveryResultBuilder;
import org.eclipse.smarthome.core.thing.ThingUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.m7n.lightify.Connection;

/**
 * The {@link LightifyGatewayDiscovery} probes the hosts named by the system property {@code Lightify.Discovery.Hosts}
 * (comma separated, default 127.0.0.1) for a lightify gateway. A host that answers the light status request is
 * reported as gateway {@code lightify:bridge:OL-BRG-0001}.
 */
public class LightifyGatewayDiscovery extends AbstractDiscoveryService {

	/**
	 * Used both as the thing id and as the label, so every answering host yields the same thing
	 * UID.
	 */
	private static final String GATEWAY_SERIAL = "OL-BRG-0001";

	private Logger logger = LoggerFactory.getLogger(LightifyGatewayDiscovery.class);

	public LightifyGatewayDiscovery() {
		super(Collections.singleton(LightifyBindingConstants.THING_TYPE_BRIDGE));
	}

	@Override
	protected void startScan() {
		// Entries are split on commas and trimmed, and blank ones are skipped: "a, ,b" probes a
		// and b only.
		for (String host : System.getProperty("Lightify.Discovery.Hosts", "127.0.0.1").split(",")) {
			if (host.trim().isEmpty()) {
				continue;
			}
			try {
				// An unresolvable host throws UnknownHostException, an IOException, and is caught
				// below like a failed request.
				Connection connection = new Connection(InetAddress.getByName(host.trim()));
				try {
					connection.updateAllLightStatus();
				} finally {
					// Closed in finally, so the connection is released even when the probe request
					// fails.
					connection.close();
				}
			} catch (IOException e) {
				logger.debug("no lightify gateway at {}: {}", host, e.getMessage());
				continue;
			}
			Map<String, Object> properties = new HashMap<>();
			// Built from the trimmed host with port 80 appended.
			properties.put(LightifyBindingConstants.URL, "http://" + host.trim() + ":80");
			properties.put(LightifyBindingConstants.SERIAL_NUMBER, GATEWAY_SERIAL);
			thingDiscovered(DiscoveryResultBuilder
					.create(new ThingUID(LightifyBindingConstants.THING_TYPE_BRIDGE, GATEWAY_SERIAL))
					.withLabel(GATEWAY_SERIAL).withProperties(properties).build());
		}
	}
}
