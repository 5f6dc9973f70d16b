package de.eq3.ccu.virtualdevice.service;

import de.eq3.ccu.virtualdevice.service.internal.DeviceAddressHelper;
import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelDefinition;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelParameter;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelStatusParameter;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the virtual devices by address and tells its listeners of their value changes.
 */
public class VirtualDeviceHolder {

	private final Map<String, VirtualDevice> virtualDevices = new ConcurrentHashMap<>();
	private final List<IVirtualDeviceListener> listeners = new CopyOnWriteArrayList<>();

	public void addEventListener(IVirtualDeviceListener listener) {
		listeners.add(listener);
	}

	public void addVirtualDevice(VirtualDevice virtualDevice) {
		virtualDevice.setVirtualDeviceHolder(this);
		virtualDevices.put(virtualDevice.getAddress(), virtualDevice);
	}

	/**
	 * @return the removed device, null if there was none of this address
	 */
	public VirtualDevice removeVirtualDevice(String address) {
		return virtualDevices.remove(DeviceAddressHelper.getDeviceSerialNumberFromChannelOrDeviceAddress(address));
	}

	/**
	 * @param address address of the device or of one of its channels
	 */
	public VirtualDevice getVirtualDevice(String address) {
		return virtualDevices.get(DeviceAddressHelper.getDeviceSerialNumberFromChannelOrDeviceAddress(address));
	}

	public Collection<VirtualDevice> getVirtualDevices() {
		return virtualDevices.values();
	}

	/**
	 * Tells the listeners responsible for the channel of a value the device was given.
	 */
	public void valueChanged(VirtualDevice virtualDevice, String address, String valueKey, Object value) {
		for (IVirtualDeviceListener listener : listeners) {
			if (listener.isResponsible(address)) {
				listener.valueChanged(virtualDevice, address, valueKey, value);
			}
		}
	}

	/**
	 * Sets a status value of a channel of a virtual device (nothing for an unknown device or no value).
	 */
	public void setValue(String vdAddress, Object value, BidCosVirtualChannelDefinition channelDefinition,
			BidCosVirtualChannelStatusParameter statusParameter) {
		VirtualDevice virtualDevice = getVirtualDevice(vdAddress);
		if (virtualDevice != null && value != null) {
			virtualDevice.setValue(value, vdAddress + ":" + channelDefinition.getIndex(), statusParameter.getName());
		}
	}

	/**
	 * Sets a configuration (MASTER) value of a channel of a virtual device; a virtual device has no device level
	 * paramsets, so for the device (no channel definition) nothing is set.
	 */
	public void setConfig(String vdAddress, Object value, BidCosVirtualChannelDefinition channelDefinition,
			BidCosVirtualChannelParameter parameter) {
		VirtualDevice virtualDevice = getVirtualDevice(vdAddress);
		VirtualChannel channel = virtualDevice == null || channelDefinition == null ? null
				: virtualDevice.getVirtualChannel(vdAddress + ":" + channelDefinition.getIndex());
		if (channel != null) {
			channel.getParamset("MASTER").put(parameter.getName(), value);
		}
	}
}
