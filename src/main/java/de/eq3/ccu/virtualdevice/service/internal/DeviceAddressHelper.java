package de.eq3.ccu.virtualdevice.service.internal;

/**
 * Addresses of BidCos devices and channels ("SERIAL" or "SERIAL:CHANNEL").
 */
public final class DeviceAddressHelper {

	private DeviceAddressHelper() {
	}

	/** The serial number of the device a channel or device address belongs to. */
	public static String getDeviceSerialNumberFromChannelOrDeviceAddress(String address) {
		int colon = address.indexOf(':');
		return colon < 0 ? address : address.substring(0, colon);
	}
}
