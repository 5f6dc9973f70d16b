package de.eq3.ccu.bidcos.dispatcher;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;

/**
 * Told when the BidCos-RF service announces new devices.
 */
public interface IBidCosNewDevicesListener {

	void newDevices(DeviceDescription[] deviceDescriptions);
}
