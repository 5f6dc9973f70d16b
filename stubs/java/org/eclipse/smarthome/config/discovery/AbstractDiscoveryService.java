package org.eclipse.smarthome.config.discovery;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.smarthome.core.thing.ThingTypeUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Eclipse SmartHome's AbstractDiscoveryService: a scan runs {@link #startScan()} in the caller's thread
 * and hands each result given to {@link #thingDiscovered(DiscoveryResult)} on to the listeners.
 */
public abstract class AbstractDiscoveryService implements DiscoveryService {

	private final Logger logger = LoggerFactory.getLogger(AbstractDiscoveryService.class);

	private final Set<ThingTypeUID> supportedThingTypes;
	private final List<DiscoveryListener> listeners = new CopyOnWriteArrayList<>();

	protected AbstractDiscoveryService(Set<ThingTypeUID> supportedThingTypes) {
		this.supportedThingTypes = supportedThingTypes;
	}

	@Override
	public Collection<ThingTypeUID> getSupportedThingTypes() {
		return supportedThingTypes;
	}

	@Override
	public void addDiscoveryListener(DiscoveryListener listener) {
		listeners.add(listener);
	}

	@Override
	public void startScan(ScanListener listener) {
		try {
			startScan();
		} catch (Exception e) {
			logger.error("Scan of {} failed", getClass().getSimpleName(), e);
			if (listener != null) {
				listener.onErrorOccurred(e);
			}
			return;
		}
		// onFinished comes as soon as startScan() returns here, while the real class sends it from
		// stopScan() once the scan's timeout has run out.
		if (listener != null) {
			listener.onFinished();
		}
	}

	protected abstract void startScan();

	protected void thingDiscovered(DiscoveryResult result) {
		for (DiscoveryListener listener : listeners) {
			try {
				listener.thingDiscovered(this, result);
			} catch (Exception e) {
				logger.error("Discovery listener failed on {}", result, e);
			}
		}
	}
}
