package org.eclipse.smarthome.config.discovery.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.smarthome.config.discovery.DiscoveryListener;
import org.eclipse.smarthome.config.discovery.DiscoveryResult;
import org.eclipse.smarthome.config.discovery.DiscoveryService;
import org.eclipse.smarthome.config.discovery.ScanListener;
import org.eclipse.smarthome.core.thing.ThingTypeUID;

/**
 * Stand-in for Eclipse SmartHome's DiscoveryServiceRegistryImpl: scans with the discovery services of a binding and
 * hands their results on to its listeners.
 */
public class DiscoveryServiceRegistryImpl implements DiscoveryListener {

	private final List<DiscoveryService> services = new CopyOnWriteArrayList<>();
	private final List<DiscoveryListener> listeners = new CopyOnWriteArrayList<>();

	public void addDiscoveryService(DiscoveryService service) {
		if (!services.contains(service)) {
			services.add(service);
			service.addDiscoveryListener(this);
		}
	}

	public void removeDiscoveryService(DiscoveryService service) {
		services.remove(service);
	}

	public void addDiscoveryListener(DiscoveryListener listener) {
		listeners.add(listener);
	}

	/**
	 * Starts a scan with every discovery service supporting a thing type of the binding; the listener hears once when
	 * all have finished (or of an error, if one failed).
	 *
	 * @return false if no discovery service supports the binding
	 */
	public boolean startScan(String bindingId, ScanListener listener) {
		List<DiscoveryService> scanning = new ArrayList<>();
		for (DiscoveryService service : services) {
			for (ThingTypeUID thingTypeUID : service.getSupportedThingTypes()) {
				if (thingTypeUID.getBindingId().equals(bindingId)) {
					scanning.add(service);
					break;
				}
			}
		}
		if (scanning.isEmpty()) {
			return false;
		}
		AtomicInteger running = new AtomicInteger(scanning.size());
		AtomicReference<Exception> error = new AtomicReference<>();
		ScanListener aggregate = new ScanListener() {
			@Override
			public void onFinished() {
				if (running.decrementAndGet() == 0 && listener != null) {
					if (error.get() == null) {
						listener.onFinished();
					} else {
						listener.onErrorOccurred(error.get());
					}
				}
			}

			@Override
			public void onErrorOccurred(Exception exception) {
				error.compareAndSet(null, exception);
				onFinished();
			}
		};
		for (DiscoveryService service : scanning) {
			service.startScan(aggregate);
		}
		return true;
	}

	@Override
	public void thingDiscovered(DiscoveryService source, DiscoveryResult result) {
		for (DiscoveryListener listener : listeners) {
			listener.thingDiscovered(source, result);
		}
	}
}
