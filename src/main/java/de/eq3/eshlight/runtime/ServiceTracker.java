/*
 * Callback that ServiceRegistry calls for a service object, both when the object is registered and
 * when this tracker is added.
 */
package de.eq3.eshlight.runtime;

public interface ServiceTracker {

	void addingService(Object service);

}
