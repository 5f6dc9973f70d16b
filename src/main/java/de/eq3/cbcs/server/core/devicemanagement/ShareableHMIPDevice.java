package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

import io.vertx.core.shareddata.Shareable;

/**
 * the {@link HMIPDevice} class extended to implement the {@link Shareable} interface so it can be shared within the
 * Vert.x cluster
 */
public class ShareableHMIPDevice extends HMIPDevice implements Shareable {

	/**
	 * @param ID
	 *          the ID (serial number) of the device
	 * @param deviceDescription
	 *          the {@link HMIPDeviceDescription} of the device
	 * @param deviceAddress
	 *          the address of the device
	 * @param firmwareVersion
	 *          the firmware version of the device
	 * @param securityCounter
	 *          the initial security counter of the device
	 * @param initialTelegramCount
	 *          the initial telegram count of the device
	 * @param enabledListenerModes
	 *          the initial enabled {@link ListenerMode}s for the device
	 * @param type
	 *          the {@link DeviceType} of the device
	 */
	public ShareableHMIPDevice(final String ID, final HMIPDeviceDescription deviceDescription, final String deviceAddress,
			final int firmwareVersion, final int securityCounter, final byte initialTelegramCount,
			final ListenerMode enabledListenerModes, final DeviceType type) {
		super(ID, deviceDescription, deviceAddress, firmwareVersion, securityCounter, initialTelegramCount,
				enabledListenerModes, type);
	}

}
