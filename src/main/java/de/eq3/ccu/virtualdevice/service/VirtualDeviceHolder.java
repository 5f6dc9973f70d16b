package de.eq3.ccu.virtualdevice.service;

import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;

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
		return virtualDevices.remove(deviceAddress(address));
	}

	/**
	 * @param address address of the device or of one of its channels
	 */
	public VirtualDevice getVirtualDevice(String address) {
		return virtualDevices.get(deviceAddress(address));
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

	private static String deviceAddress(String address) {
		int colon = address.indexOf(':');
		return colon < 0 ? address : address.substring(0, colon);
	}
}
