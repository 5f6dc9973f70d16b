package de.eq3.ccu.virtualdevice.service.internal.rega;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcFault;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.ccu.eshbridge.HmESHBridge;
import de.eq3.ccu.virtualdevice.service.VirtualDeviceHolder;
import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The interface "VirtualDevices" as the CCU logic layer calls it over XML-RPC: the devices and channels of the holder,
 * the paramsets and values of the channels, deleting a device (through {@link VirtualDeviceHandlerRega}, which tells
 * the logic layer and the listeners), and the calls of the ESH bridge that find the Lightify and hue lamps. An
 * address that is no virtual device or channel answers a fault.
 */
public class VirtualDevicesRpcService {

	private static final int UNKNOWN_INSTANCE = -2;
	private static final int UNKNOWN_PARAMETER = -5;

	private final VirtualDeviceHolder virtualDeviceHolder;
	private final VirtualDeviceHandlerRega virtualDeviceHandlerRega;
	private final HmESHBridge bridge;

	public VirtualDevicesRpcService(VirtualDeviceHolder virtualDeviceHolder,
			VirtualDeviceHandlerRega virtualDeviceHandlerRega, HmESHBridge bridge) {
		this.virtualDeviceHolder = virtualDeviceHolder;
		this.virtualDeviceHandlerRega = virtualDeviceHandlerRega;
		this.bridge = bridge;
	}

	public DeviceDescription[] listDevices() {
		List<DeviceDescription> descriptions = new ArrayList<>();
		for (VirtualDevice virtualDevice : virtualDeviceHolder.getVirtualDevices()) {
			descriptions.add(virtualDevice.getDeviceDescription());
			for (VirtualChannel channel : virtualDevice.getChannels()) {
				descriptions.add(channel.getDeviceDescription());
			}
		}
		return descriptions.toArray(new DeviceDescription[descriptions.size()]);
	}

	public DeviceDescription getDeviceDescription(String address) {
		VirtualDevice virtualDevice = device(address);
		return virtualDevice.getAddress().equals(address) ? virtualDevice.getDeviceDescription()
				: channel(address).getDeviceDescription();
	}

	public RpcStruct getParamset(String address, String paramsetKey) {
		return channel(address).getParamset(paramsetKey);
	}

	public void putParamset(String address, String paramsetKey, RpcStruct set) {
		channel(address).putParamset(paramsetKey, set);
	}

	public Object getValue(String address, String valueKey) {
		Object value = channel(address).getParamset("VALUES").get(valueKey);
		if (value == null) {
			throw new RpcFault(UNKNOWN_PARAMETER, "Unknown parameter: " + valueKey);
		}
		return value;
	}

	public void setValue(String address, String valueKey, Object value) {
		channel(address); // a fault for an unknown channel
		device(address).setValue(value, address, valueKey);
	}

	public void deleteDevice(String address, Integer flags) {
		device(address); // a fault for an unknown device
		virtualDeviceHandlerRega.deleteVirtualDevice(address);
	}

	public void scanGateway(String bindingId) {
		bridge.scanGateway(bindingId);
	}

	public void addLightifyGateway(String bindingId, String url) {
		bridge.addLightifyGateway(bindingId, url);
	}

	public void scanDevices(String bindingId) {
		bridge.scanDevices(bindingId);
	}

	public String getGatewayIP(String bindingId) {
		return bridge.getGatewayIP(bindingId);
	}

	public int getLightifyThingCount() {
		return bridge.getLightifyThingCount();
	}

	public int getHueThingCount() {
		return bridge.getHueThingCount();
	}

	public boolean isScanning() {
		return bridge.isScanning();
	}

	public boolean isDeviceAvailable(String name) {
		return bridge.isDeviceAvailable(name);
	}

	private VirtualDevice device(String address) {
		VirtualDevice virtualDevice = virtualDeviceHolder.getVirtualDevice(address);
		if (virtualDevice == null) {
			throw new RpcFault(UNKNOWN_INSTANCE, "Unknown instance: " + address);
		}
		return virtualDevice;
	}

	private VirtualChannel channel(String address) {
		VirtualChannel channel = device(address).getVirtualChannel(address);
		if (channel == null) {
			throw new RpcFault(UNKNOWN_INSTANCE, "Unknown instance: " + address);
		}
		return channel;
	}
}
