package org.eclipse.smarthome.storage.mapdb.internal;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.smarthome.core.storage.Storage;
import org.eclipse.smarthome.core.storage.StorageService;
import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Stand-in for Eclipse SmartHome's MapDbStorageService: the storages live in the MapDB file
 * {@code <smarthome.userdata or ./userdata>/mapdb/storage.mapdb}. A file is open once in the program: a service
 * activated on a file another one holds takes it over, and the other one is closed.
 */
public class MapDbStorageService implements StorageService {

	private static final Map<File, DB> openFiles = new HashMap<>();

	private DB db;

	public void activate() {
		File folder = new File(System.getProperty("smarthome.userdata", "userdata"), "mapdb");
		folder.mkdirs();
		File file = new File(folder, "storage.mapdb").getAbsoluteFile();
		synchronized (openFiles) {
			DB former = openFiles.remove(file);
			if (former != null && !former.isClosed()) {
				former.close();
			}
			db = DBMaker.newFileDB(file).closeOnJvmShutdown().make();
			openFiles.put(file, db);
		}
	}

	@Override
	public <T> Storage<T> getStorage(String name) {
		return new MapDbStorage<>(db, name);
	}
}
