package org.eclipse.smarthome.config.core;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Eclipse SmartHome's ConfigDescriptionRegistry: looks configuration descriptions up in its providers.
 */
public class ConfigDescriptionRegistry {

	private final List<ConfigDescriptionProvider> providers = new CopyOnWriteArrayList<>();

	public void addConfigDescriptionProvider(ConfigDescriptionProvider provider) {
		providers.add(provider);
	}

	public ConfigDescription getConfigDescription(URI uri) {
		for (ConfigDescriptionProvider provider : providers) {
			ConfigDescription description = provider.getConfigDescription(uri, null);
			// The first provider to know the URI wins here, while the real registry merges the
			// parameters that all providers give for it.
			if (description != null) {
				return description;
			}
		}
		return null;
	}
}
