/*
 * Builds the description of one channel type and version from static definition tables. The
 * constructor forms a ChannelTypeMapKey from the type's name and the version. It then resolves
 * that key's configuration, state and link-configuration parameter identifiers into parameter
 * objects, and reads the key's link types and link role. Caller-supplied deviant identifiers are
 * resolved after the table entries into the same name-keyed map, so they add parameters or replace
 * ones with the same name. initializeParameterLists must run before the build methods, because
 * every identifier is looked up in the specification maps it loads.
 */
package de.eq3.cbcs.devicedescription;

import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeDefinitionsConfiguration;
import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeDefinitionsLinks;
import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeDefinitionsState;
import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeMapKey;
import de.eq3.cbcs.devicedescription.channelspecification.ConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.channelspecification.StateParameterFactory;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChannelTypeDescription {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(ChannelTypeDescription.class);
	
    private ChannelType channelType;
    private ConfigurationDescription configurationDescription;
    private ConfigurationDescription linkConfigurationDescription;
    private StateDescription stateDescription;
    /**
     * Specification maps from the parameter factories, keyed by ParameterMapKey. Every identifier
     * from a definition table or a deviant list is turned into a parameter object through one of
     * these maps.
     */
    private HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterSpecifications;
    private HashMap<ParameterMapKey, StateParameter> stateParameterSpecifications;
    private LinkRole linkRole;
    private HashSet<LinkType> linkTypes;
    
    /**
     * Passes null for all three deviant lists, which the add helpers treat as empty, so only the
     * table definitions are used.
     */
    public ChannelTypeDescription(ChannelType channelType, String channelTypeVersion) {
        this(channelType, channelTypeVersion, null, null, null);
    }
    
    public ChannelTypeDescription(ChannelType channelType, String channelTypeVersion, 
    		List<ParameterMapKey> deviantConfigurationParameterIdentifier, 
    		List<ParameterMapKey> deviantStateParameterIdentifier,
    		List<ParameterMapKey> deviantLinkConfigurationParameterIdentifier) {

        this.channelType = channelType;

        // channelType must not be null, because its name() and the version form the single key
        // used for every table lookup below.
        ChannelTypeMapKey channelTypeKey = new ChannelTypeMapKey(this.channelType.name(), channelTypeVersion);

        //Initialize parameter lists
        initializeParameterLists();
        
        //Channel Configuration Parameter
        buildConfigurationDescription(channelTypeKey, deviantConfigurationParameterIdentifier);

        //Channel State Parameter
        buildStateDescription(channelTypeKey, deviantStateParameterIdentifier);

        //Link Parameter
        setLinkTypes(channelTypeKey);
        setLinkRole(channelTypeKey);      
        // Link configuration parameters are resolved against the same configuration specification
        // map as channel configuration, but their identifier list comes from the links table.
        buildLinkConfigurationDescription(channelTypeKey, deviantLinkConfigurationParameterIdentifier);
    } 

    private void initializeParameterLists() {

        configurationParameterSpecifications = ConfigurationParameterFactory.getConfigurationParameterList();
        stateParameterSpecifications = StateParameterFactory.getStateParameterList();

    }

    /**
     * A key with no entry in the configuration table is tolerated, because
     * addConfigurationParameters skips a null list; the result is then built from the deviant list
     * alone, or is empty.
     */
    private void buildConfigurationDescription(ChannelTypeMapKey channelTypeKey, List<ParameterMapKey> deviantConfigurationParameterIdentifier) {

        @SuppressWarnings("unchecked")
        ArrayList<ParameterMapKey> parameterIdentifier = (ArrayList<ParameterMapKey>) ChannelTypeDefinitionsConfiguration.get().configurationParameter().get(channelTypeKey);
        
        // Keyed by parameter name, not by ParameterMapKey. If the table list and the deviant list
        // both resolve to a parameter named "X", only the one added last stays in the map.
        HashMap<String, ConfigurationParameter> configurationParameters = new HashMap<String, ConfigurationParameter>();
        
        addConfigurationParameters(parameterIdentifier, configurationParameters);
        // The deviant list goes second so that its parameters replace same-named defaults from the
        // table.
        addConfigurationParameters(deviantConfigurationParameterIdentifier, configurationParameters);

        configurationDescription = new ConfigurationDescription(configurationParameters);

    }
    
    private void buildLinkConfigurationDescription(ChannelTypeMapKey channelTypeKey, List<ParameterMapKey> deviantLinkConfigurationParameterIdentifier) {

        @SuppressWarnings("unchecked")
        ArrayList<ParameterMapKey> parameterIdentifier = (ArrayList<ParameterMapKey>) ChannelTypeDefinitionsLinks.get().linkConfiguration().get(channelTypeKey);
        
        HashMap<String, ConfigurationParameter> configurationParameters = new HashMap<String, ConfigurationParameter>();
        
        addConfigurationParameters(parameterIdentifier, configurationParameters);
        addConfigurationParameters(deviantLinkConfigurationParameterIdentifier, configurationParameters);

        linkConfigurationDescription = new ConfigurationDescription(configurationParameters);

    }

	/**
	 * A null list adds nothing. An identifier missing from the specification map is logged as a
	 * warning and skipped, so a bad entry shrinks the description instead of failing construction.
	 */
	private void addConfigurationParameters(List<ParameterMapKey> parameterIdentifier, HashMap<String, ConfigurationParameter> configurationParameters) {
		if (parameterIdentifier != null) {
            for (ParameterMapKey param : parameterIdentifier) {
                ConfigurationParameter parameter = configurationParameterSpecifications.get(param);
                if (parameter != null) {
                    configurationParameters.put(parameter.getName(), parameter);
                } else {
                    logger.warn("Invalid parameter or subtype: " + param);
                }
            }
        }
	}

    /**
     * Same flow as buildConfigurationDescription, but it uses the state table and the state
     * specification map.
     */
    private void buildStateDescription(ChannelTypeMapKey channelTypeKey, List<ParameterMapKey> deviantStateParameterIdentifier) {

        @SuppressWarnings("unchecked")
        ArrayList<ParameterMapKey> parameterIdentifier = (ArrayList<ParameterMapKey>) ChannelTypeDefinitionsState.get().stateParameter().get(channelTypeKey);
        HashMap<String, StateParameter> stateParameters = new HashMap<String, StateParameter>();
        
        addStateParameters(parameterIdentifier, stateParameters);
        addStateParameters(deviantStateParameterIdentifier, stateParameters);

        stateDescription = new StateDescription(stateParameters);

    }
    
    /**
     * Same rules as addConfigurationParameters: null adds nothing, unknown identifiers are warned
     * about and skipped, and a later same-named parameter replaces an earlier one.
     */
    private void addStateParameters(List<ParameterMapKey> parameterIdentifier, HashMap<String, StateParameter> stateParameters) {
		if (parameterIdentifier != null) {
            for (ParameterMapKey param : parameterIdentifier) {
                StateParameter abstractParameter = stateParameterSpecifications.get(param);
                if (abstractParameter != null) {
                    stateParameters.put(abstractParameter.getName(), abstractParameter);
                } else {
                    logger.warn("Invalid state parameter or subtype: " + param);
                }
            }
        }
	}

    private void setLinkTypes(ChannelTypeMapKey channelTypeKey) {

        @SuppressWarnings("unchecked")
        ArrayList<String> linkTypeIdentifiers = (ArrayList<String>) ChannelTypeDefinitionsLinks.get().linkTypes().get(channelTypeKey);

        // A new set is built for each call, so repeated identifiers collapse to one entry, and a
        // key with no link types gives an empty set rather than null.
        linkTypes = new HashSet<LinkType>();
        if (linkTypeIdentifiers != null) {
            for (String linkTypeIdentifier : linkTypeIdentifiers) {
                // Enum.valueOf throws IllegalArgumentException for a name that is not a LinkType
                // constant, which aborts the whole constructor.
                LinkType type = LinkType.valueOf(linkTypeIdentifier);
                linkTypes.add(type);
            }
        }

    }

    private void setLinkRole(ChannelTypeMapKey channelTypeKey) {

        String linkRole = (String) ChannelTypeDefinitionsLinks.get().linkRoles().get(channelTypeKey);

        this.linkRole = LinkRole.valueOf(linkRole);

    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public ConfigurationDescription getConfigurationDescription() {
        return configurationDescription;
    }
    
    public ConfigurationDescription getLinkConfigurationDescription() {
        return linkConfigurationDescription;
    }

    public StateDescription getStateDescription() {
        return stateDescription;
    }

    public LinkRole getLinkRole() {
        return linkRole;
    }

    /**
     * Returns the internal set itself, so changes a caller makes to it change this description.
     */
    public Set<LinkType> getLinkTypes() {
        return linkTypes;
    }

    @Override
    public String toString() {
        return "ChannelTypeDescription [channelType=" + channelType + ", configurationDescription="
            + configurationDescription + ", linkConfigurationDescription=" + linkConfigurationDescription + ", stateDescription=" + stateDescription 
            + ", linkRole=" + linkRole + ", linkTypes=" + linkTypes + "]";
    }
}
