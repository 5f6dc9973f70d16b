/*
 * Key for the Vert.x shared device type map, made of a manufacturer code and a device type ID; it
 * implements Vert.x Shareable so it can serve as a LocalMap key.
 */
package de.eq3.cbcs.server.core.devicedescriptions;

import io.vertx.core.shareddata.Shareable;

/**
 * Key of a device type in the shared maps: manufacturer code and device type ID.
 */
public final class DeviceTypeMapKey implements Shareable {

	private final int manufacturerCode;
	private final int deviceTypeID;

	public DeviceTypeMapKey(int manufacturerCode, int deviceTypeID) {
		this.manufacturerCode = manufacturerCode;
		this.deviceTypeID = deviceTypeID;
	}

	public int getManufacturerCode() {
		return manufacturerCode;
	}

	public int getDeviceTypeID() {
		return deviceTypeID;
	}

	@Override
	public int hashCode() {
		// Equal keys always give equal hashes; for example (1, 2) gives 31 + 2 = 33, and (0, 31)
		// and (1, 0) both give 31, so equals tells them apart.
		return 31 * manufacturerCode + deviceTypeID;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DeviceTypeMapKey)) {
			return false;
		}
		DeviceTypeMapKey other = (DeviceTypeMapKey) obj;
		return manufacturerCode == other.manufacturerCode && deviceTypeID == other.deviceTypeID;
	}

	@Override
	public String toString() {
		return String.format("DeviceTypeMapKey [manufacturerCode=0x%04X, deviceTypeID=0x%04X]", manufacturerCode, deviceTypeID);
	}
}
