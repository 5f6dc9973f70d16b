/*
 * Static helpers that fill the description structs of virtual channels and of FLOAT and STRING
 * parameters. Both parameter builders start from one common struct and then add MIN, MAX and
 * DEFAULT in the parameter's value type.
 */
package de.eq3.ccu.virtualdevice.service;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;

/**
 * Builds the descriptions of the channels of virtual devices and of their parameters, as the BidCos-RPC interface
 * gives them (getDeviceDescription, getParamsetDescription).
 */
public class VirtualChannelFactory {

	/** parameter may be read, written and sends events */
	private static final int OPERATIONS_READ_WRITE_EVENT = 7;

	protected VirtualChannelFactory() {
	}

	/**
	 * @return the description of channel {@code index} of the device, of the given type
	 */
	public static DeviceDescription createBaseChannelDescription(VirtualDevice virtualDevice, String type, int index) {
		DeviceDescription deviceDescription = virtualDevice.getDeviceDescription();
		DeviceDescription channelDescription = new DeviceDescription();
		// The channel address is the device address, a colon and the index: device "INT0000012"
		// with index 3 gives "INT0000012:3". The parent and parent type entries link the channel
		// back to its device.
		channelDescription.setAddress(deviceDescription.getAddress() + ":" + index);
		channelDescription.setType(type);
		channelDescription.setParent(deviceDescription.getAddress());
		channelDescription.setParentType(deviceDescription.getType());
		// Link roles, group, team and interface serial number are set to empty strings and an
		// empty array rather than left null.
		channelDescription.setLinkSourceRoles("");
		channelDescription.setLinkTargetRoles("");
		channelDescription.setGroup("");
		channelDescription.setTeam("");
		channelDescription.setTeamTag("");
		channelDescription.setTeamChannels(new String[] {});
		channelDescription.setInterfaceSerialNumber("");
		channelDescription.setFlags(1);
		return channelDescription;
	}

	public static RpcStruct createBaseFloatParameterDescription(String id, String control, int min, int max,
			int defaultValue, int flags, String unit) {
		RpcStruct description = createBaseParameterDescription(id, "FLOAT", control, flags, unit);
		// The int bounds and default are widened to double, so a FLOAT parameter from min 0 to max
		// 100 carries 0.0 and 100.0.
		description.put("MIN", (double) min);
		description.put("MAX", (double) max);
		description.put("DEFAULT", (double) defaultValue);
		return description;
	}

	public static RpcStruct createBaseStringParameterDescription(String id, String defaultValue, String control,
			int flags) {
		RpcStruct description = createBaseParameterDescription(id, "STRING", control, flags, "");
		// A string parameter has no range, so MIN and MAX are empty strings and the unit is empty.
		description.put("MIN", "");
		description.put("MAX", "");
		description.put("DEFAULT", defaultValue);
		return description;
	}

	private static RpcStruct createBaseParameterDescription(String id, String type, String control, int flags,
			String unit) {
		RpcStruct description = new RpcStruct();
		description.put("ID", id);
		description.put("TYPE", type);
		// Every parameter built here gets the same OPERATIONS value and TAB_ORDER 0; the callers
		// add the type-specific entries afterwards.
		description.put("OPERATIONS", OPERATIONS_READ_WRITE_EVENT);
		description.put("FLAGS", flags);
		description.put("CONTROL", control);
		description.put("UNIT", unit);
		description.put("TAB_ORDER", 0);
		return description;
	}
}
