/*
 * Callback contract for observers told when services appear and disappear.
 */
package org.osgi.util.tracker;

public interface ServiceTrackerCustomizer<S,T> {
    public void addingService(T service);

    public default void removedService(T service) {
    }
}
