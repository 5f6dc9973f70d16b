/*
 * Implements IDeviceDescription with private fields that have only getters and no constructor or
 * setter. getId is unsupported, and the internal link list and service description are new empty
 * objects on each call.
 */
package de.eq3.cbcs.devicedescription;

import java.util.LinkedList;
import java.util.List;

public class HMDeviceDescription implements IDeviceDescription{

	private List<ChannelDescription> channelDescriptionList;
    private List<DeviceType> deviceTypeList;
    private int version;
    private String description;
    private String type;
    private boolean aesSupport;
	
	
	@Override
	public List<ChannelDescription> getChannelDescriptionList() {
		return channelDescriptionList;
	}

	@Override
	public List<DeviceType> getDeviceTypeList() {
		return deviceTypeList;
	}

	/**
	 * Adds the type without calling setDeviceDescription, so the added type's back-reference is
	 * not pointed at this description.
	 */
	@Override
	public void addDeviceType(DeviceType deviceType) {
		deviceTypeList.add(deviceType);
	}

	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getId() {
		// Always throws UnsupportedOperationException, so callers of getId through the interface
		// must handle this implementation.
		throw new UnsupportedOperationException();
	}

	@Override
	public List<InternalLinkDescription> getInternalLinkDescriptionList() {
		// A new empty list is returned on each call, so anything added to it is not kept by this
		// object.
		return new LinkedList<InternalLinkDescription>();
	}
	
	public boolean hasAESSupport(){
		return aesSupport;
	}

    @Override
    public ConfigurationDescription getServiceDescription() {
        return new ConfigurationDescription();
    }}
