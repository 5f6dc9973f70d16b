/*
 * Process-wide singleton keeping three separate maps per channel type definition: supported link
 * type names, the link role string, and the link configuration parameter keys. Each setter swaps
 * in one map wholesale, and no call updates all three together, so a reader running between setter
 * calls can see a mix of old and new maps.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The link types, link role and link configuration parameter keys of every channel type, as
 * {@link ChannelTypeReader} read them.
 */
public class ChannelTypeDefinitionsLinks {

    private static final ChannelTypeDefinitionsLinks INSTANCE = new ChannelTypeDefinitionsLinks();

    /**
     * Each field is volatile so a replaced map becomes visible to other threads, and each starts
     * as an empty map so the getters return no null before the first set.
     */
    private volatile Map<ChannelTypeMapKey, ArrayList<String>> linkTypes = new HashMap<>();
    /**
     * The role is kept as a raw string and is not checked against LinkRole here.
     */
    private volatile Map<ChannelTypeMapKey, String> linkRoles = new HashMap<>();
    private volatile Map<ChannelTypeMapKey, ArrayList<ParameterMapKey>> linkConfiguration = new HashMap<>();

    public static ChannelTypeDefinitionsLinks get() {
        return INSTANCE;
    }

    public void setLinkTypes(HashMap<ChannelTypeMapKey, ArrayList<String>> linkTypes) {
        this.linkTypes = linkTypes;
    }

    public void setLinkRoles(HashMap<ChannelTypeMapKey, String> linkRoles) {
        this.linkRoles = linkRoles;
    }

    public void setLinkConfiguration(HashMap<ChannelTypeMapKey, ArrayList<ParameterMapKey>> linkConfiguration) {
        this.linkConfiguration = linkConfiguration;
    }

    public Map<ChannelTypeMapKey, ArrayList<String>> linkTypes() {
        return linkTypes;
    }

    public Map<ChannelTypeMapKey, String> linkRoles() {
        return linkRoles;
    }

    public Map<ChannelTypeMapKey, ArrayList<ParameterMapKey>> linkConfiguration() {
        return linkConfiguration;
    }
}
