package de.eq3.cbcs.devicedescription;

/**
 * One channel of a device description; its index is its position in the description's channel list.
 */
public class ChannelDescription {

    private final ChannelTypeDescription channelTypeDescription;

    public ChannelDescription(ChannelTypeDescription channelTypeDescription) {
        this.channelTypeDescription = channelTypeDescription;
    }

    public ChannelTypeDescription getChannelTypeDescription() {
        return channelTypeDescription;
    }

    @Override
    public String toString() {
        return "ChannelDescription [" + channelTypeDescription.getChannelType() + "]";
    }
}
