/*
 * Tracker that registers itself with its context on construction and keeps the most recent service
 * pushed to it. The object overload stores what it is given, getService returns that last value,
 * and the reference overload resolves a reference through the context without storing the result.
 */
package org.osgi.util.tracker;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class ServiceTracker<S,T> implements  ServiceTrackerCustomizer<S,T> {
    private T service;
    private BundleContext context;

    public ServiceTracker(BundleContext context, String clazz, ServiceTrackerCustomizer<S,T> customizer) {
        this.context = context;
        context.registerTracker(this,clazz);
    }

    @Override
    public void addingService(T service) {
        // A later push replaces the earlier one, so only the newest service is kept.
        this.service = service;

    }

    public void open() {

    }

    public void close() {

    }

    public T addingService(ServiceReference<S> reference) {
        T result = (T) context.getService(reference);
        return result;
    }

    public void removedService(ServiceReference<S> reference, T service) {

    }

    public T getService() {
        return service;
    }
}
