package de.eq3.ccu.virtualdevice.service.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.ccu.virtualdevice.service.VirtualDeviceHolder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A device of the CCU that no radio device stands behind: its description and its channels (0 maintenance, then
 * the state channels). Values set on it go to the listeners of the holder it belongs to.
 */
public class VirtualDevice {

	private DeviceDescription deviceDescription;
	private List<VirtualChannel> channels = new CopyOnWriteArrayList<>();
	private VirtualDeviceHolder virtualDeviceHolder;

	public DeviceDescription getDeviceDescription() {
		return deviceDescription;
	}

	public void setDeviceDescription(DeviceDescription deviceDescription) {
		this.deviceDescription = deviceDescription;
	}

	public String getAddress() {
		return deviceDescription.getAddress();
	}

	public List<VirtualChannel> getChannels() {
		return channels;
	}

	public void setChannels(List<VirtualChannel> channels) {
		this.channels = channels;
	}

	public void setVirtualDeviceHolder(VirtualDeviceHolder virtualDeviceHolder) {
		this.virtualDeviceHolder = virtualDeviceHolder;
	}

	/**
	 * @param address the channel address (device address, colon, channel index)
	 * @return the channel, null if the device has none of this address
	 */
	public VirtualChannel getVirtualChannel(String address) {
		for (VirtualChannel channel : channels) {
			if (channel.getAddress().equals(address)) {
				return channel;
			}
		}
		return null;
	}

	/**
	 * Sets a value of the VALUES paramset of a channel and tells the listeners of the holder.
	 */
	public void setValue(Object value, String address, String valueKey) {
		VirtualChannel channel = getVirtualChannel(address);
		if (channel == null) {
			return;
		}
		channel.getParamset("VALUES").put(valueKey, value);
		if (virtualDeviceHolder != null) {
			virtualDeviceHolder.valueChanged(this, address, valueKey, value);
		}
	}
}
