/*
 * Keeps a process-wide, in-memory store of services filed under a class name and pushes them to
 * two kinds of observer: listeners, which see services of every name, and trackers, which see only
 * the name they asked for. Registering stores the object, creates its reference, then notifies
 * listeners and after them the matching trackers. A listener or tracker added later is replayed
 * what is already stored. Unregistering removes the object and its reference and notifies
 * listeners only.
 */
package org.osgi.framework;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;

import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class ServiceRegistry<S> {
    /**
     * Class name to the services registered under it, in registration order; the same object may
     * appear more than once.
     */
    private HashMap<String, List<S>> services = new HashMap<>();
    private List<ServiceTrackerCustomizer> listenerList = new ArrayList<>();
    /**
     * Class name to the trackers waiting for services under that exact name.
     */
    private HashMap<String, List<ServiceTracker>> trackerList = new HashMap<>();
    /**
     * Keyed by the service object itself, so registering one object twice leaves only the latest
     * reference.
     */
    private HashMap<S, org.osgi.framework.ServiceReference> serviceReferenceMap = new HashMap<S, org.osgi.framework.ServiceReference>();

    /**
     * The JVM creates the instance only when this holder class is first loaded, so the first
     * getInstance call builds it.
     */
    private static class SingletonHolder {
        private static final ServiceRegistry instance = new ServiceRegistry();
    }

    private ServiceRegistry() {
    }

    // Here comes the factory method
    public static ServiceRegistry getInstance() {
        return ServiceRegistry.SingletonHolder.instance;
    }

    public ServiceRegistrationImpl<?> registerService(String clazz, S service, Dictionary dictionary) {
        return registerService(new String[]{clazz},service,dictionary);
    }

    public ServiceRegistrationImpl<?> registerService(String[] clazz, S service, Dictionary dictionary) {
        // Only the first name is used; registering with {"A","B"} files the service under "A"
        // alone, and trackers for "B" are not told.
        String name = clazz[0];
        if(services.containsKey(name)) {
            List<S> list = services.get(name);
            list.add(service);
        } else {
            ArrayList<S> list = new ArrayList<>();
            list.add(service);
            services.put(name,list);
        }

        org.osgi.framework.ServiceReference serviceReference = new ServiceReferenceImpl<>(service);
        serviceReferenceMap.put(service,serviceReference);

        for(ServiceTrackerCustomizer serviceListener : listenerList) {
            serviceListener.addingService(service);
        }

        // Trackers for other names are skipped; null means nobody has asked for this name yet.
        List<ServiceTracker> trackers = trackerList.get(name);

        if(trackers != null) {
            for (ServiceTracker serviceTracker : trackers) {
                serviceTracker.addingService(service);
            }
        }
        return new ServiceRegistrationImpl<>(this, name,service,dictionary);
    }

    public void unregisterService(String name, S service) {
        List<S> list = services.get(name);
        // Nothing is notified unless an entry was actually removed, so unregistering twice
        // notifies once; remove drops the first equal entry only.
        if (list != null && list.remove(service)) {
            serviceReferenceMap.remove(service);
            for (ServiceTrackerCustomizer serviceListener : listenerList) {
                serviceListener.removedService(service);
            }
        }
    }

    public void addListener(ServiceTrackerCustomizer listener) {
        listenerList.add(listener);

        // inform about services already available
        for(List<S> serviceList : services.values()) {
            // Replays services of every name, in map order, so a new listener sees the same set as
            // one added before them.
            for(Object service : serviceList) {
                listener.addingService(service);
            }
        }

    }

    public void addTracker(ServiceTracker tracker, String clazz) {
        if(trackerList.containsKey(clazz)) {
            trackerList.get(clazz).add(tracker);
        } else {
            ArrayList<ServiceTracker> list = new ArrayList<>();
            list.add(tracker);
            trackerList.put(clazz, list);
        }

        // inform about services already available
        for(String name : services.keySet()) {
            // The tracker is fed only services filed under exactly the name it gave.
            if(name.equals(clazz)) {
                List<S> serviceList = services.get(name);

                for (S service : serviceList) {
                    // With a raw tracker this resolves to the object overload, which stores the
                    // service in the tracker.
                    tracker.addingService(service);
                    // This call resolves to the reference overload, which looks the service up and
                    // returns it without storing it.
                    tracker.addingService(serviceReferenceMap.get(service));
                }
            }
        }
    }

    public S getService(org.osgi.framework.ServiceReference reference) {
        // Throws ClassCastException unless the reference is a ServiceReferenceImpl, as the ones
        // created in registerService are.
        return (S) ((ServiceReferenceImpl) reference).getService();
    }
}
