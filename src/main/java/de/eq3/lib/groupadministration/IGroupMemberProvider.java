package de.eq3.lib.groupadministration;

/**
 * Knows the devices that can become group members.
 */
public interface IGroupMemberProvider {

	/** @return the member for the device of that id, null if there is no such device */
	GroupMember getAvailableGroupMember(String id);
}
