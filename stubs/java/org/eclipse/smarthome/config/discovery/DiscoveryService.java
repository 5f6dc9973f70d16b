package org.eclipse.smarthome.config.discovery;

import java.util.Collection;

import org.eclipse.smarthome.core.thing.ThingTypeUID;

/**
 * Stand-in for Eclipse SmartHome's DiscoveryService.
 */
public interface DiscoveryService {

	Collection<ThingTypeUID> getSupportedThingTypes();

	/** scans for things and tells the listener (which may be null) when the scan has finished */
	void startScan(ScanListener listener);

	void addDiscoveryListener(DiscoveryListener listener);
}
