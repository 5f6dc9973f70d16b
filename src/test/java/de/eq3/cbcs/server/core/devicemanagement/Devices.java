package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.DeviceTypeCatalogue;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

/**
 * Devices of the bundled catalogue, built and registered the way start-up and inclusion do it.
 */
final class Devices {

	static final int FIRMWARE = 0x010000;
	static final int PSM = 0x0106;
	static final int WTH = 0x0102;

	private static DeviceTypeCatalogue catalogue;

	private Devices() {
	}

	static synchronized DeviceTypeCatalogue catalogue() throws Exception {
		if (catalogue == null) {
			catalogue = DeviceTypeCatalogue.load(null);
		}
		return catalogue;
	}

	static DeviceType type(int deviceTypeId) throws Exception {
		return catalogue().findDeviceType(1, deviceTypeId, FIRMWARE);
	}

	static ShareableHMIPDevice create(String sgtin, String address, int deviceTypeId, ListenerMode listenerMode) throws Exception {
		DeviceType type = type(deviceTypeId);
		return new ShareableHMIPDevice(sgtin, (HMIPDeviceDescription) type.getDeviceDescription(), address, FIRMWARE, 0,
				(byte) 0, listenerMode, type);
	}

	/** @return the CYCLIC_INFO_* values of channel 0 as the device type defines them by default */
	static JsonObject cyclicConfiguration(ShareableHMIPDevice device) {
		JsonObject configuration = new JsonObject();
		for (String name : new String[] { "CYCLIC_INFO_MSG", "CYCLIC_INFO_MSG_DIS", "CYCLIC_INFO_MSG_DIS_UNCHANGED",
				"CYCLIC_INFO_MSG_OVERDUE_THRESHOLD" }) {
			configuration.put(name, device.getChannel(0).getConfigurationParameter(name).getDefaultValue());
		}
		return configuration;
	}

	/** Puts the device into <code>devicemanagement.hmip.devices</code> and onto the access point, as at start-up. */
	static void addExisting(Vertx vertx, ShareableHMIPAccessPoint accessPoint, ShareableHMIPDevice device, JsonObject configuration) {
		vertx.sharedData().getLocalMap("devicemanagement.hmip.devices").put(device.getID(), device);
		accessPoint.addExistingDevice(device, configuration);
	}
}
