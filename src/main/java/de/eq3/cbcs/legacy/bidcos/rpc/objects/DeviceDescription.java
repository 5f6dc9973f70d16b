/*
 * Carries the description of one device or channel as RPC struct members, and each field's
 * @RpcField value is the member name it travels under. Values are filled in through the setters;
 * only address and type can be read back through getters.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcField;

/**
 * Description of a device or channel, sent as a struct with the BidCos keys.
 */
public class DeviceDescription {
	@RpcField("ADDRESS")
	private String address;
	@RpcField("TYPE")
	private String type;
	@RpcField("PARENT")
	private String parent;
	@RpcField("PARENT_TYPE")
	private String parentType;
	@RpcField("LINK_SOURCE_ROLES")
	private String linkSourceRoles;
	@RpcField("LINK_TARGET_ROLES")
	private String linkTargetRoles;
	@RpcField("GROUP")
	private String group;
	@RpcField("TEAM")
	private String team;
	@RpcField("TEAM_TAG")
	private String teamTag;
	@RpcField("TEAM_CHANNELS")
	private String[] teamChannels;
	@RpcField("INTERFACE")
	private String interfaceSerialNumber;
	@RpcField("FIRMWARE")
	private String firmwareVersion;
	@RpcField("AVAILABLE_FIRMWARE")
	private String availableFirmwareVersion;
	/**
	 * FLAGS is a primitive int, so a description whose flags were never set still holds 0. The
	 * reference fields stay null until they are set.
	 */
	@RpcField("FLAGS")
	private int flags;
	/**
	 * CHILDREN, PARAMSETS and TEAM_CHANNELS are String arrays, and an array value is written by
	 * XmlRpcSerializer as an XML-RPC array of string values.
	 */
	@RpcField("CHILDREN")
	private String[] children;
	@RpcField("PARAMSETS")
	private String[] paramsets;
	/**
	 * INDEX is an Integer rather than an int, so unlike FLAGS it can stay null where no index is
	 * set.
	 */
	@RpcField("INDEX")
	private Integer index;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public void setParentType(String parentType) {
		this.parentType = parentType;
	}

	public void setLinkSourceRoles(String linkSourceRoles) {
		this.linkSourceRoles = linkSourceRoles;
	}

	public void setLinkTargetRoles(String linkTargetRoles) {
		this.linkTargetRoles = linkTargetRoles;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public void setTeam(String team) {
		this.team = team;
	}

	public void setTeamTag(String teamTag) {
		this.teamTag = teamTag;
	}

	public void setTeamChannels(String[] teamChannels) {
		this.teamChannels = teamChannels;
	}

	public void setInterfaceSerialNumber(String interfaceSerialNumber) {
		this.interfaceSerialNumber = interfaceSerialNumber;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public void setAvailableFirmwareVersion(String availableFirmwareVersion) {
		this.availableFirmwareVersion = availableFirmwareVersion;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * Keeps the caller's array itself rather than a copy, so later changes to that array show in
	 * this description.
	 */
	public void setChildren(String[] children) {
		this.children = children;
	}

	public void setParamsets(String[] paramsets) {
		this.paramsets = paramsets;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}
}
