package org.osgi.framework;

import java.util.Dictionary;

import org.osgi.util.tracker.ServiceTracker;

/**
 * The bundle context of the OSGi stand-in: hands everything on to the one {@link ServiceRegistry}.
 */
public class BundleContext {

    public void registerTracker(ServiceTracker<?, ?> tracker, String clazz) {
        ServiceRegistry.getInstance().addTracker(tracker, clazz);
    }

    public Object getService(ServiceReference<?> reference) {
        return ServiceRegistry.getInstance().getService(reference);
    }

    public ServiceRegistration<?> registerService(String clazz, Object service, Dictionary<String, ?> properties) {
        return ServiceRegistry.getInstance().registerService(clazz, service, properties);
    }
}
