package org.eclipse.smarthome.core.storage;

/**
 * Stand-in for Eclipse SmartHome's StorageService.
 */
public interface StorageService {

	<T> Storage<T> getStorage(String name);
}
