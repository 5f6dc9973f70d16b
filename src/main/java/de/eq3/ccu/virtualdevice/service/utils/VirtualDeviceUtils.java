/*
 * Turns a channel into the maintenance channel 0 of a virtual device. The channel gets a base
 * description with index 0, a current UNREACH value of false, and a VALUES description that
 * declares UNREACH as a boolean defaulting to false. MASTER is left empty. The channel is then put
 * at the head of the device's channel list, so its position matches the index in its description.
 */
package de.eq3.ccu.virtualdevice.service.utils;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.ParamsetDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.ccu.virtualdevice.service.VirtualChannelFactory;
import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for virtual devices.
 */
public final class VirtualDeviceUtils {

	public static final String CHANNEL_TYPE_MAINTENANCE = "MAINTENANCE";
	public static final String PARAMSET_VALUES_UNREACH = "UNREACH";

	private VirtualDeviceUtils() {
	}

	/**
	 * Makes the given channel the maintenance channel 0 of the device (VALUES: UNREACH false).
	 */
	public static void initVirtualDevice(VirtualDevice virtualDevice, VirtualChannel maintenanceChannel) {
		// The index 0 given here must match the list position used at the end of the method.
		maintenanceChannel.setDeviceDescription(
				VirtualChannelFactory.createBaseChannelDescription(virtualDevice, CHANNEL_TYPE_MAINTENANCE, 0));
		// This sets the live value; the RpcStruct built below only describes the parameter.
		maintenanceChannel.getParamset("VALUES").put(PARAMSET_VALUES_UNREACH, false);

		RpcStruct values = new RpcStruct();
		RpcStruct unreach = new RpcStruct();
		unreach.put("ID", PARAMSET_VALUES_UNREACH);
		unreach.put("TYPE", "BOOL");
		unreach.put("OPERATIONS", 5);
		unreach.put("FLAGS", 9);
		unreach.put("DEFAULT", false);
		// The description struct is keyed by the same name as the value, so a lookup by valueKey
		// finds both.
		values.put(PARAMSET_VALUES_UNREACH, unreach);
		Map<String, ParamsetDescription> descriptions = new HashMap<>();
		descriptions.put("VALUES", new ParamsetDescription(values));
		// An empty MASTER description: the channel has no configuration parameters.
		descriptions.put("MASTER", new ParamsetDescription(new RpcStruct()));
		maintenanceChannel.setParamsetDescriptions(descriptions);

		// Inserting at index 0 puts it before channels already added, shifting them by one.
		virtualDevice.getChannels().add(0, maintenanceChannel);
	}
}
