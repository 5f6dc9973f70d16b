package org.eclipse.smarthome.storage.mapdb.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.eclipse.smarthome.core.storage.Storage;
import org.mapdb.DB;

/**
 * Stand-in for Eclipse SmartHome's MapDbStorage: one MapDB map of serialized values, committed on every change.
 */
public class MapDbStorage<T> implements Storage<T> {

	private final DB db;
	private final Map<String, byte[]> map;

	public MapDbStorage(DB db, String name) {
		this.db = db;
		this.map = db.getHashMap(name);
	}

	@Override
	public synchronized T put(String key, T value) {
		byte[] former = map.put(key, serialize(value));
		db.commit();
		return deserialize(former);
	}

	@Override
	public synchronized T remove(String key) {
		byte[] former = map.remove(key);
		db.commit();
		return deserialize(former);
	}

	@Override
	public synchronized Collection<T> getValues() {
		Collection<T> values = new ArrayList<>();
		for (byte[] value : map.values()) {
			values.add(deserialize(value));
		}
		return values;
	}

	/**
	 * Uses Java serialization, so values must be Serializable; Eclipse SmartHome's MapDbStorage
	 * stores values as Gson JSON instead.
	 */
	private static byte[] serialize(Object value) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		} catch (IOException e) {
			throw new IllegalArgumentException("Value cannot be stored: " + value, e);
		}
		return bytes.toByteArray();
	}

	@SuppressWarnings("unchecked")
	private static <T> T deserialize(byte[] value) {
		if (value == null) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(value))) {
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("Stored value cannot be read", e);
		}
	}
}
