package org.eclipse.smarthome.core.thing.type;

import java.util.Collection;
import java.util.Locale;

/**
 * Stand-in for Eclipse SmartHome's ChannelTypeProvider.
 */
public interface ChannelTypeProvider {

	Collection<ChannelType> getChannelTypes(Locale locale);

	ChannelType getChannelType(ChannelTypeUID channelTypeUID, Locale locale);

	ChannelGroupType getChannelGroupType(ChannelGroupTypeUID channelGroupTypeUID, Locale locale);

	Collection<ChannelGroupType> getChannelGroupTypes(Locale locale);
}
