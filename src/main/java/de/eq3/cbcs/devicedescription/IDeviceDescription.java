/*
 * Common view of a device description: its channel descriptions, device types, version,
 * description strings, internal links and service configuration, plus addDeviceType for
 * registering another type.
 */
package de.eq3.cbcs.devicedescription;

import java.util.List;

public interface IDeviceDescription {

    public List<ChannelDescription> getChannelDescriptionList();

    public List<DeviceType> getDeviceTypeList();

    public void addDeviceType(DeviceType deviceType);

    public int getVersion();
    
    public abstract String getDescription();

    public abstract String getType();
    
    public abstract String getId();
    
    public abstract List<InternalLinkDescription> getInternalLinkDescriptionList();
    
    public abstract ConfigurationDescription getServiceDescription();
}
