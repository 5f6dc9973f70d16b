package org.eclipse.smarthome.config.discovery;

/**
 * Stand-in for Eclipse SmartHome's DiscoveryListener: told about discovered things.
 */
public interface DiscoveryListener {

	void thingDiscovered(DiscoveryService source, DiscoveryResult result);
}
