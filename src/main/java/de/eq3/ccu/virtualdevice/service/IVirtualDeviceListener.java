package de.eq3.ccu.virtualdevice.service;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.Paramset;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;

/**
 * Hears of the changes of the virtual devices it is responsible for.
 */
public interface IVirtualDeviceListener {

	void valueChanged(VirtualDevice virtualDevice, String deviceAddress, String parameterName, Object value);

	void paramsetChanged(String deviceAddress, String paramsetType, Paramset paramset);

	void virtualDeviceDeleted(VirtualDevice virtualDevice);

	/**
	 * @param deviceAddress address of a virtual device or of one of its channels
	 * @return true if the listener takes care of this device
	 */
	boolean isResponsible(String deviceAddress);
}
