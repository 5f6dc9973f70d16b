package de.eq3.lib.groupadministration;

import de.eq3.ccu.virtualdevice.service.internal.bidcos.MemberType;

/**
 * A member of a group: a device, its id, label (the device address) and device type.
 */
public class GroupMember {

	private final String id;
	private final String label;
	private final MemberType groupMemberType;

	public GroupMember(String id, String label, MemberType groupMemberType) {
		this.id = id;
		this.label = label;
		this.groupMemberType = groupMemberType;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public MemberType getGroupMemberType() {
		return groupMemberType;
	}
}
