package de.eq3.ccu.virtualdevice.service.internal.rega;

import de.eq3.cbcs.legacy.bidcos.rpc.VertxRpcFactory;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.Paramset;
import de.eq3.cbcs.legacy.communication.rpc.RpcType;
import de.eq3.ccu.virtualdevice.service.IVirtualDeviceListener;
import de.eq3.ccu.virtualdevice.service.VirtualDeviceHolder;
import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Announces the virtual devices to the CCU logic layer (ReGa) the way an interface process does, calling its
 * XML-RPC callback: newDevices for a created device, deleteDevices for a deleted one, event for a value change.
 * The listeners added here hear of deleted devices they are responsible for.
 */
public class VirtualDeviceHandlerRega implements IVirtualDeviceListener {

	/** interface id the virtual devices are announced with */
	public static final String INTERFACE_ID = "VirtualDevices";
	private static final String CHARSET = "ISO-8859-1";

	/** the callback of the logic layer */
	public interface IRegaCallback {
		void newDevices(String interfaceId, DeviceDescription[] deviceDescriptions);

		void deleteDevices(String interfaceId, String[] addresses);

		void event(String interfaceId, String address, String valueKey, Object value);
	}

	private final Logger logger = LoggerFactory.getLogger(VirtualDeviceHandlerRega.class);

	private final VirtualDeviceHolder virtualDeviceHolder;
	private final IRegaCallback rega;
	private final List<IVirtualDeviceListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * @param regaUrl XML-RPC address of the logic layer's callback
	 */
	public VirtualDeviceHandlerRega(VirtualDeviceHolder virtualDeviceHolder, String regaUrl) {
		this.virtualDeviceHolder = virtualDeviceHolder;
		this.rega = VertxRpcFactory.httpClient(RpcType.XmlRpc, IRegaCallback.class, regaUrl, CHARSET);
		virtualDeviceHolder.addEventListener(this);
	}

	public void addVirtualDeviceListener(IVirtualDeviceListener listener) {
		listeners.add(listener);
	}

	/**
	 * Puts the device into the holder and announces it with its channels.
	 */
	public void createVirtualDevice(VirtualDevice virtualDevice) {
		virtualDeviceHolder.addVirtualDevice(virtualDevice);
		List<DeviceDescription> descriptions = new ArrayList<>();
		descriptions.add(virtualDevice.getDeviceDescription());
		for (VirtualChannel channel : virtualDevice.getChannels()) {
			descriptions.add(channel.getDeviceDescription());
		}
		try {
			rega.newDevices(INTERFACE_ID, descriptions.toArray(new DeviceDescription[descriptions.size()]));
		} catch (RuntimeException e) {
			logger.error("newDevices for {} not delivered to the logic layer", virtualDevice.getAddress(), e);
		}
	}

	/**
	 * Takes the device out of the holder, tells the logic layer and the listeners responsible for it; nothing
	 * happens for an unknown address.
	 */
	public void deleteVirtualDevice(String address) {
		VirtualDevice virtualDevice = virtualDeviceHolder.removeVirtualDevice(address);
		if (virtualDevice == null) {
			return;
		}
		List<String> addresses = new ArrayList<>();
		addresses.add(virtualDevice.getAddress());
		for (VirtualChannel channel : virtualDevice.getChannels()) {
			addresses.add(channel.getAddress());
		}
		try {
			rega.deleteDevices(INTERFACE_ID, addresses.toArray(new String[addresses.size()]));
		} catch (RuntimeException e) {
			logger.error("deleteDevices for {} not delivered to the logic layer", address, e);
		}
		for (IVirtualDeviceListener listener : listeners) {
			if (listener.isResponsible(address)) {
				listener.virtualDeviceDeleted(virtualDevice);
			}
		}
	}

	@Override
	public void valueChanged(VirtualDevice virtualDevice, String deviceAddress, String parameterName, Object value) {
		try {
			rega.event(INTERFACE_ID, deviceAddress, parameterName, value);
		} catch (RuntimeException e) {
			logger.error("event {}.{} not delivered to the logic layer", deviceAddress, parameterName, e);
		}
	}

	@Override
	public void paramsetChanged(String deviceAddress, String paramsetType, Paramset paramset) {
		// values reach the logic layer one by one through valueChanged
	}

	@Override
	public void virtualDeviceDeleted(VirtualDevice virtualDevice) {
		// this handler deletes them itself
	}

	@Override
	public boolean isResponsible(String deviceAddress) {
		return true;
	}
}
