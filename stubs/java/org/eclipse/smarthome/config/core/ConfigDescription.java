package org.eclipse.smarthome.config.core;

import java.net.URI;
import java.util.List;

/**
 * Stand-in for Eclipse SmartHome's ConfigDescription: the parameters of a configuration, named by a URI.
 */
public class ConfigDescription {

	private final URI uid;
	private final List<ConfigDescriptionParameter> parameters;

	public ConfigDescription(URI uid, List<ConfigDescriptionParameter> parameters) {
		this.uid = uid;
		this.parameters = parameters;
	}

	public URI getUID() {
		return uid;
	}

	public List<ConfigDescriptionParameter> getParameters() {
		return parameters;
	}
}
