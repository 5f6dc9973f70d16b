package org.eclipse.smarthome.config.core;

/**
 * Stand-in for Eclipse SmartHome's ConfigDescriptionParameter: name and type of a configuration parameter.
 */
public class ConfigDescriptionParameter {

	public enum Type {
		TEXT, INTEGER, DECIMAL, BOOLEAN
	}

	private final String name;
	private final Type type;

	public ConfigDescriptionParameter(String name, Type type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}
}
