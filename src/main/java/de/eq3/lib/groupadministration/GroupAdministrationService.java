/*
 * Reads groups and their members once from a JSON classpath resource into a list held in memory,
 * then answers and edits memberships in that list only; nothing is written back. Members are
 * matched by id through find, which returns the first member with an equal id, or null.
 */
package de.eq3.lib.groupadministration;

import de.eq3.ccu.virtualdevice.service.internal.bidcos.MemberType;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import com.google.common.io.ByteStreams;

/**
 * The groups and their members, read from the resource {@value #GROUPS} (a JSON array of
 * <code>{"id", "groupDefinition", "members": [{"address", "type"}]}</code>).
 */
public class GroupAdministrationService {

	public static final String GROUPS = "/groupadministration/groups.json";

	/**
	 * Filled only by the constructor; getGroups hands out this list itself, not a copy.
	 */
	private final List<IGroup> groups = new ArrayList<>();
	private IGroupMemberProvider groupMemberProvider;

	public GroupAdministrationService() {
		try (InputStream in = GroupAdministrationService.class.getResourceAsStream(GROUPS)) {
			// The resource is decoded as UTF-8, and each array element must be a JSON object.
			for (Object group : new JsonArray(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8))) {
				groups.add(new Group((JsonObject) group));
			}
		} catch (IOException e) {
			// An unreadable resource makes construction fail with an unchecked exception.
			throw new IllegalStateException("Can't read " + GROUPS, e);
		}
	}

	public List<IGroup> getGroups() {
		return groups;
	}

	/** @return the groups the device of that id is a member of */
	public List<IGroup> getAssignedGroups(String id) {
		return groups.stream().filter(group -> find(group, id) != null).collect(Collectors.toList());
	}

	public void addGroupMemberToGroup(GroupMember groupMember, String groupId) {
		for (IGroup group : groups) {
			// A member whose id is already in the group is not added a second time.
			if (group.getId().equals(groupId) && find(group, groupMember.getId()) == null) {
				group.getGroupMembers().add(groupMember);
			}
		}
	}

	public void removeGroupMemberFromGroup(String id, String groupId) {
		for (IGroup group : groups) {
			if (group.getId().equals(groupId)) {
				// For an id not in the group find gives null, and removing null leaves the member
				// list unchanged.
				group.getGroupMembers().remove(find(group, id));
			}
		}
	}

	public void removeGroupMemberFromAllGroups(String id) {
		for (IGroup group : groups) {
			group.getGroupMembers().remove(find(group, id));
		}
	}

	public IGroupMemberProvider getGroupMemberProvider() {
		return groupMemberProvider;
	}

	public void setGroupMemberProvider(IGroupMemberProvider groupMemberProvider) {
		this.groupMemberProvider = groupMemberProvider;
	}

	private static GroupMember find(IGroup group, String id) {
		return group.getGroupMembers().stream().filter(member -> member.getId().equals(id)).findFirst().orElse(null);
	}

	private static class Group implements IGroup {
		private final String id;
		private final String groupDefinition;
		/**
		 * Copy-on-write, so a stream over the members is not disturbed when members are added or
		 * removed meanwhile.
		 */
		private final List<GroupMember> members = new CopyOnWriteArrayList<>();

		Group(JsonObject json) {
			id = json.getString("id");
			groupDefinition = json.getString("groupDefinition");
			for (Object member : json.getJsonArray("members")) {
				String address = ((JsonObject) member).getString("address");
				// The address serves as both the id and the label of the member.
				members.add(new GroupMember(address, address, new MemberType(((JsonObject) member).getString("type"))));
			}
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getGroupDefinition() {
			return groupDefinition;
		}

		@Override
		public List<GroupMember> getGroupMembers() {
			return members;
		}
	}
}
