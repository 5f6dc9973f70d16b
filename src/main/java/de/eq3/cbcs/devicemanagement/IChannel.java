package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.StateParameter;

import java.util.List;

/**
 * A channel of a device at runtime: its description, the last known state values and its link partners.
 */
public interface IChannel {

    ChannelDescription getChannelDescription();

    /**
     * @return the configuration parameter of the channel type with that name, or null
     */
    ConfigurationParameter getConfigurationParameter(String name);

    /**
     * @return the state parameter of the channel type with that name, or null
     */
    StateParameter getStateParameter(String name);

    /**
     * @return the last value set for that state parameter, or null if none was set
     */
    IParameterValue getParameterValue(String name);

    /**
     * @param value
     *            the new value; may be null (value unknown)
     */
    void setParameterValue(String name, long timestamp, Object value);

    /**
     * @return the live list of link partners: changes to it change the channel
     */
    List<LinkPartner> getLinkPartners();

    /**
     * Adds the link partner or, if an equal one is in the list, replaces it (taking over its state).
     *
     * @return true if the link partner was not yet in the list
     */
    boolean addLinkPartner(LinkPartner linkPartner);

    /**
     * @return true if the link partner was in the list
     */
    boolean removeLinkPartner(LinkPartner linkPartner);
}
