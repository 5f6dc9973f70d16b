package de.eq3.ccu.bidcos.dispatcher;

/**
 * Told when devices were deleted at the BidCos-RF service.
 */
public interface IBidCosDeleteDevicesListener {

	void deleteDevices(String[] addresses);
}
