package de.eq3.ccu.groupdevice.service.internal;

import de.eq3.lib.groupadministration.IGroup;

import org.apache.commons.lang.StringUtils;

/**
 * Address of the virtual device of a group: "INT" and the group id, seven digits.
 */
public final class GroupDeviceAddressHelper {

	private GroupDeviceAddressHelper() {
	}

	public static String getVirtualDeviceAddressFromGroup(IGroup group) {
		return "INT" + StringUtils.leftPad(group.getId(), 7, '0');
	}
}
