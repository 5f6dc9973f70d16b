package org.eclipse.smarthome.config.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Eclipse SmartHome's Configuration: the configuration parameters of a thing.
 */
public class Configuration implements Serializable {

	private final HashMap<String, Object> properties = new HashMap<>();

	public Configuration() {
	}

	public Configuration(Map<String, Object> properties) {
		this.properties.putAll(properties);
	}

	public synchronized Object get(String key) {
		return properties.get(key);
	}

	/**
	 * Values are stored as given here, while the real Configuration normalizes them, turning an
	 * Integer into a BigDecimal, for example.
	 */
	public synchronized Object put(String key, Object value) {
		return properties.put(key, value);
	}

	public synchronized boolean containsKey(String key) {
		return properties.containsKey(key);
	}

	/** a copy of the parameters */
	public synchronized Map<String, Object> getProperties() {
		return new HashMap<>(properties);
	}

	@Override
	public String toString() {
		return getProperties().toString();
	}
}
