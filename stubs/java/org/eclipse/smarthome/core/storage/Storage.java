package org.eclipse.smarthome.core.storage;

import java.util.Collection;

/**
 * Stand-in for Eclipse SmartHome's Storage: a named key-value store.
 */
public interface Storage<T> {

	T put(String key, T value);

	T remove(String key);

	Collection<T> getValues();
}
