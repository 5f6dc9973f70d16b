package de.eq3.lib.groupadministration;

import java.util.List;

/**
 * A group of devices: its id, the id of its group definition (the type of the group) and its members.
 */
public interface IGroup {

	String getId();

	String getGroupDefinition();

	List<GroupMember> getGroupMembers();
}
