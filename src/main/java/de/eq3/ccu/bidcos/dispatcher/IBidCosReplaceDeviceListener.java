package de.eq3.ccu.bidcos.dispatcher;

/**
 * Told when a device was replaced by another at the BidCos-RF service.
 */
public interface IBidCosReplaceDeviceListener {

	void replaceDevice(String oldDeviceAddress, String newDeviceAddress);
}
