/*
 * Process-wide singleton holding the configuration parameter keys for each channel type
 * definition; a loader replaces the whole map in one call, and consumers read it through
 * configurationParameter(). Until the first set, readers see an empty map.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The configuration parameter keys of every channel type, as {@link ChannelTypeReader} read them.
 */
public class ChannelTypeDefinitionsConfiguration {

    private static final ChannelTypeDefinitionsConfiguration INSTANCE = new ChannelTypeDefinitionsConfiguration();

    /**
     * Volatile so a map swapped in by one thread is seen by others; this class only replaces the
     * map, never mutates it.
     */
    private volatile Map<ChannelTypeMapKey, ArrayList<ParameterMapKey>> configurationParameter = new HashMap<>();

    public static ChannelTypeDefinitionsConfiguration get() {
        return INSTANCE;
    }

    public void setChannelTypeDefinitions(HashMap<ChannelTypeMapKey, ArrayList<ParameterMapKey>> definitions) {
        configurationParameter = definitions;
    }

    public Map<ChannelTypeMapKey, ArrayList<ParameterMapKey>> configurationParameter() {
        return configurationParameter;
    }
}
