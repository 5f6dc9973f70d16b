package org.eclipse.smarthome.config.core;

import java.net.URI;
import java.util.Collection;
import java.util.Locale;

/**
 * Stand-in for Eclipse SmartHome's ConfigDescriptionProvider.
 */
public interface ConfigDescriptionProvider {

	Collection<ConfigDescription> getConfigDescriptions(Locale locale);

	ConfigDescription getConfigDescription(URI uri, Locale locale);
}
