/*
 * Holds device types in a synchronized list that can be placed in Vert.x shared data, and looks
 * one up by version through DeviceType.
 */
package de.eq3.cbcs.server.core.devicedescriptions;

import de.eq3.cbcs.devicedescription.DeviceType;

import io.vertx.core.shareddata.Shareable;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ShareableDeviceTypeList implements Shareable {

	private List<DeviceType> deviceTypeList;

	public ShareableDeviceTypeList() {
		deviceTypeList = Collections.synchronizedList(new LinkedList<DeviceType>());
	}

	public ShareableDeviceTypeList(Collection<DeviceType> deviceTypes) {
		deviceTypeList = Collections.synchronizedList(new LinkedList<DeviceType>(deviceTypes));
	}

	public DeviceType getDeviceTypeByVersion(int version) {
		return DeviceType.findDeviceTypeByVersion(deviceTypeList, version);
	}

	public void add(DeviceType devType) {
		deviceTypeList.add(devType);
	}

	/**
	 * Returns the live synchronized list itself, so a caller that iterates it has to synchronize
	 * on the list.
	 */
	public List<DeviceType> getDeviceTypeList() {
		return deviceTypeList;
	}
	
}
