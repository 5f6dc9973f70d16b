package org.eclipse.smarthome.core.thing;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.smarthome.core.common.registry.Provider;
import org.eclipse.smarthome.core.storage.Storage;
import org.eclipse.smarthome.core.storage.StorageService;

/**
 * Stand-in for Eclipse SmartHome's ManagedThingProvider: keeps the things in a storage of the storage service.
 */
public class ManagedThingProvider implements Provider<Thing> {

	private Storage<Thing> storage;

	public void setStorageService(StorageService storageService) {
		storage = storageService.getStorage(Thing.class.getName());
	}

	@Override
	public Collection<Thing> getAll() {
		return storage == null ? new ArrayList<>() : storage.getValues();
	}

	/**
	 * A thing with the same UID is overwritten here, while the real provider throws on such a
	 * duplicate.
	 */
	public void add(Thing thing) {
		if (storage != null) {
			storage.put(thing.getUID().getAsString(), thing);
		}
	}

	public void update(Thing thing) {
		add(thing);
	}

	public void remove(ThingUID uid) {
		if (storage != null) {
			storage.remove(uid.getAsString());
		}
	}
}
