/*
 * Builds nine config descriptions in its constructor, each keyed by a thing-type URI: one lightify
 * type, the hue bridge and seven hue light types. They are served back by exact URI match, and the
 * locale is ignored.
 */
package de.eq3.eshlight.runtime;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.eclipse.smarthome.config.core.ConfigDescription;
import org.eclipse.smarthome.config.core.ConfigDescriptionParameter;
import org.eclipse.smarthome.config.core.ConfigDescriptionProvider;

/*
 * config descriptions for the supported thing types, hard-coded
 */
public class SimpleXMLConfigurationDescriptionProvider implements ConfigDescriptionProvider {

	/**
	 * Keys are java.net.URI values compared with URI equality, so thing-type:hue:bridge matches
	 * only that exact string.
	 */
	private HashMap<URI, ConfigDescription> configs = new HashMap<>();

	public SimpleXMLConfigurationDescriptionProvider() {
		// All URIs are built inside one try block, so a syntax error in any of them skips every
		// description after it.
		try {
			// lightify
			List<ConfigDescriptionParameter> configParamList;
			configParamList = new ArrayList<>();
			// Only a name and a type are given for each parameter here; the lightify type has a
			// single DECIMAL parameter.
			ConfigDescriptionParameter param = new ConfigDescriptionParameter("SOFTONOFF",
					ConfigDescriptionParameter.Type.DECIMAL);
			configParamList.add(param);
			ConfigDescription configDescription = new ConfigDescription(new URI("thing-type:lightify:0x000A"),
					configParamList);
			configs.put(configDescription.getUID(), configDescription);

			// hue bridge
			configParamList = new ArrayList<>();
			// The hue bridge has three parameters: ipAddress and userName as TEXT, and
			// pollingInterval as INTEGER.
			param = new ConfigDescriptionParameter("ipAddress", ConfigDescriptionParameter.Type.TEXT);
			configParamList.add(param);
			param = new ConfigDescriptionParameter("userName", ConfigDescriptionParameter.Type.TEXT);
			configParamList.add(param);
			param = new ConfigDescriptionParameter("pollingInterval", ConfigDescriptionParameter.Type.INTEGER);
			configParamList.add(param);
			configDescription = new ConfigDescription(new URI("thing-type:hue:bridge"), configParamList);
			configs.put(configDescription.getUID(), configDescription);

			// hue thing types, each configured by a lightId
			configParamList = new ArrayList<>();
			param = new ConfigDescriptionParameter("lightId", ConfigDescriptionParameter.Type.TEXT);
			configParamList.add(param);
			configDescription = new ConfigDescription(new URI("thing-type:hue:0220"), configParamList);
			configs.put(configDescription.getUID(), configDescription);

			// Each hue type gets a new list and a new parameter object, so no two descriptions
			// share parameter state.
			configParamList = new ArrayList<>();
			param = new ConfigDescriptionParameter("lightId", ConfigDescriptionParameter.Type.TEXT);
			configParamList.add(param);
			configDescription = new ConfigDescription(new URI("thing-type:hue:0210"), configParamList);
			configs.put(configDescription.getUID(), configDescription);

			configParamList = new ArrayList<>();
			param = new ConfigDescriptionParameter("lightId", ConfigDescriptionParameter.Type.TEXT);
			configParamList.add(param);
			configDescription = new ConfigDescription(new URI("thing-type:hue:0200"), configParamList);
			configs.put(configDescription.getUID(), configDescription);

			configParamList = new ArrayList<>();
			param = new ConfigDescriptionParameter("lightId", ConfigDescriptionParameter.Type.TEXT);
			configParamList.add(param);
			configDescription = new ConfigDescription(new URI("thing-type:hue:0100"), configParamList);
			configs.put(configDescription.getUID(), configDescription);

			configParamList = new ArrayList<>();
			param = new ConfigDescriptionParameter("lightId", ConfigDescriptionParameter.Type.TEXT);
			configParamList.add(param);
			configDescription = new ConfigDescription(new URI("thing-type:hue:0110"), configParamList);
			configs.put(configDescription.getUID(), configDescription);

			configParamList = new ArrayList<>();
			param = new ConfigDescriptionParameter("lightId", ConfigDescriptionParameter.Type.TEXT);
			configParamList.add(param);
			configDescription = new ConfigDescription(new URI("thing-type:hue:0000"), configParamList);
			configs.put(configDescription.getUID(), configDescription);

			configParamList = new ArrayList<>();
			param = new ConfigDescriptionParameter("lightId", ConfigDescriptionParameter.Type.TEXT);
			configParamList.add(param);
			configDescription = new ConfigDescription(new URI("thing-type:hue:0010"), configParamList);
			configs.put(configDescription.getUID(), configDescription);

		} catch (URISyntaxException e) {
			// The error is only printed, and the constructor still returns with whatever
			// descriptions were stored before the failing URI.
			e.printStackTrace();
		}

	}

	@Override
	public Collection<ConfigDescription> getConfigDescriptions(Locale locale) {
		return configs.values();
	}

	@Override
	public ConfigDescription getConfigDescription(URI uri, Locale locale) {
		// An unknown URI such as thing-type:hue:0300 returns null.
		if (configs.containsKey(uri)) {
			return configs.get(uri);
		}
		return null;
	}

}
