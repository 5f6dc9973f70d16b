/*
 * Process-wide singleton that does for state parameters what the configuration holder does for
 * configuration parameters: a loader swaps in the map of state parameter keys per channel type
 * definition, and readers fetch it through stateParameter().
 */
package de.eq3.cbcs.devicedescription.channelspecification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The state parameter keys of every channel type, as {@link ChannelTypeReader} read them.
 */
public class ChannelTypeDefinitionsState {

    private static final ChannelTypeDefinitionsState INSTANCE = new ChannelTypeDefinitionsState();

    /**
     * Empty until setChannelTypeDefinitions is first called; volatile so the replacement map is
     * published to other threads.
     */
    private volatile Map<ChannelTypeMapKey, ArrayList<ParameterMapKey>> stateParameter = new HashMap<>();

    public static ChannelTypeDefinitionsState get() {
        return INSTANCE;
    }

    public void setChannelTypeDefinitions(HashMap<ChannelTypeMapKey, ArrayList<ParameterMapKey>> definitions) {
        stateParameter = definitions;
    }

    public Map<ChannelTypeMapKey, ArrayList<ParameterMapKey>> stateParameter() {
        return stateParameter;
    }
}
