/*
 * Runtime state of one channel: a replaceable description, the last value of each state parameter
 * by name, and a list of link partners. Parameter lookups go through the channel type description
 * of the current description. The value map and the copy-on-write list let readers run alongside
 * writers without locks.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.StateDescription;
import de.eq3.cbcs.devicedescription.StateParameter;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A channel of a {@link HMIPDevice}.
 */
public class HMIPChannel implements IChannel {

    /**
     * Volatile, so a description set on one thread is seen by the others without locking.
     */
    private volatile ChannelDescription channelDescription;

    private final ConcurrentHashMap<String, IParameterValue> parameterValues = new ConcurrentHashMap<>();

    private final List<LinkPartner> linkPartners = new CopyOnWriteArrayList<>();

    public HMIPChannel(ChannelDescription channelDescription) {
        this.channelDescription = channelDescription;
    }

    @Override
    public ChannelDescription getChannelDescription() {
        return channelDescription;
    }

    public void setChannelDescription(ChannelDescription channelDescription) {
        this.channelDescription = channelDescription;
    }

    @Override
    public ConfigurationParameter getConfigurationParameter(String name) {
        // No configuration description yields null, not an exception.
        ConfigurationDescription description = channelDescription.getChannelTypeDescription().getConfigurationDescription();
        return description == null ? null : description.getParameter(name);
    }

    @Override
    public StateParameter getStateParameter(String name) {
        StateDescription description = channelDescription.getChannelTypeDescription().getStateDescription();
        return description == null ? null : description.getParameter(name);
    }

    @Override
    public IParameterValue getParameterValue(String name) {
        return parameterValues.get(name);
    }

    @Override
    public void setParameterValue(String name, long timestamp, Object value) {
        // a new object each time: callers compare the value they got before with the new one
        parameterValues.put(name, new ParameterValue(timestamp, value));
    }

    @Override
    public List<LinkPartner> getLinkPartners() {
        return linkPartners;
    }

    @Override
    public synchronized boolean addLinkPartner(LinkPartner linkPartner) {
        // The method is synchronized so that no other add or remove can change the list between
        // indexOf and add or set; equality decides what counts as the same partner.
        int index = linkPartners.indexOf(linkPartner);
        if (index < 0) {
            return linkPartners.add(linkPartner);
        }
        // The new object replaces the equal one in place, keeping its position in the list.
        linkPartners.set(index, linkPartner);
        return false;
    }

    @Override
    public synchronized boolean removeLinkPartner(LinkPartner linkPartner) {
        // Synchronized with addLinkPartner, so a remove cannot fall between its lookup and its
        // write.
        return linkPartners.remove(linkPartner);
    }

    @Override
    public String toString() {
        return "HMIPChannel [" + channelDescription + ", linkPartners=" + linkPartners.size() + "]";
    }
}
