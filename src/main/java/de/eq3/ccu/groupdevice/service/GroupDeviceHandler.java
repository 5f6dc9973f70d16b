/*
 * Builds, for each group of the group service, a virtual device whose type and channels come from
 * the group's definition, and registers itself as the service's source of group members. When
 * devices are announced, initializeVirtualDevicesWithValuesFromDevices finds the groups they
 * belong to and collects the member addresses that the definitions' status mappings point at. It
 * then reads their VALUES from the BidCos-RF service and hands each value to the dispatcher's
 * event method. A failing RPC call for one address is logged and skipped.
 */
package de.eq3.ccu.groupdevice.service;

import de.eq3.cbcs.legacy.bidcos.rpc.IServiceApi;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcFault;
import de.eq3.ccu.bidcos.dispatcher.BidCosRpcDispatcher;
import de.eq3.ccu.groupdevice.service.internal.GroupDeviceAddressHelper;
import de.eq3.ccu.groupdevice.service.internal.bidcos.BidCosGroupDefinition;
import de.eq3.ccu.virtualdevice.service.VirtualChannelFactory;
import de.eq3.ccu.virtualdevice.service.internal.DeviceAddressHelper;
import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosParameterMapping;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelDefinition;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelStatusParameter;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.MemberType;
import de.eq3.ccu.virtualdevice.service.internal.rega.VirtualDeviceHandlerRega;
import de.eq3.ccu.virtualdevice.service.utils.VirtualDeviceUtils;
import de.eq3.lib.groupadministration.GroupAdministrationService;
import de.eq3.lib.groupadministration.GroupMember;
import de.eq3.lib.groupadministration.IGroup;
import de.eq3.lib.groupadministration.IGroupMemberProvider;
import de.eq3.lib.util.Eq3Logger;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Gives every group a virtual device of its group definition's type, initialises the group devices from the values
 * of their members at the BidCos-RF service and provides the devices of the service as group members.
 */
public class GroupDeviceHandler implements IGroupMemberProvider {

	private static final Eq3Logger log = new Eq3Logger(GroupDeviceHandler.class);

	private final GroupAdministrationService groupService;
	private final BidCosRpcDispatcher dispatcher;
	private final IServiceApi bidCosService;

	/**
	 * Creates the virtual devices of the groups and becomes the group member provider of the group service.
	 */
	public GroupDeviceHandler(GroupAdministrationService groupService, VirtualDeviceHandlerRega virtualDeviceHandler,
			BidCosRpcDispatcher dispatcher) {
		this.groupService = groupService;
		this.dispatcher = dispatcher;
		this.bidCosService = dispatcher.getBidCosService();
		groupService.setGroupMemberProvider(this);
		for (IGroup group : groupService.getGroups()) {
			virtualDeviceHandler.createVirtualDevice(createGroupDevice(group));
		}
	}

	private static VirtualDevice createGroupDevice(IGroup group) {
		// The group's definition id must be one read from the definitions resource; the device
		// type and the channel list come from it.
		BidCosGroupDefinition definition = BidCosGroupDefinitionMapper.getBidCosGroupDefinition(group.getGroupDefinition());
		VirtualDevice device = new VirtualDevice();
		DeviceDescription description = new DeviceDescription();
		// For example, group id "12" gives the address "INT0000012".
		description.setAddress(GroupDeviceAddressHelper.getVirtualDeviceAddressFromGroup(group));
		description.setType(definition.getVirtualDeviceDefinition().getType());
		description.setParent("");
		description.setFirmwareVersion("1.0.0");
		description.setFlags(1);
		device.setDeviceDescription(description);
		VirtualDeviceUtils.initVirtualDevice(device, new VirtualChannel());
		for (BidCosVirtualChannelDefinition channelDefinition : definition.getVirtualChannelDefinitions()) {
			// Definitions of index 0 or lower get no channel of their own here; a definition of
			// index 2 gives channel "INT0000012:2" of its type.
			if (channelDefinition.getIndex() > 0) {
				VirtualChannel channel = new VirtualChannel();
				channel.setDeviceDescription(VirtualChannelFactory.createBaseChannelDescription(device, channelDefinition.getType(),
						channelDefinition.getIndex()));
				device.getChannels().add(channel);
			}
		}
		return device;
	}

	/**
	 * Hands the VALUES of all members of the groups the given devices belong to, as the service has them, to the
	 * dispatcher's event listeners: first those of the device level and the maintenance channels, then the others.
	 */
	public void initializeVirtualDevicesWithValuesFromDevices(DeviceDescription[] deviceDescriptions) {
		// A set, so a group shared by several announced devices is handled once; channel addresses
		// are cut to the device serial number before its groups are looked up.
		Set<IGroup> groups = new LinkedHashSet<>();
		for (DeviceDescription deviceDescription : deviceDescriptions) {
			groups.addAll(groupService.getAssignedGroups(
					DeviceAddressHelper.getDeviceSerialNumberFromChannelOrDeviceAddress(deviceDescription.getAddress())));
		}
		// Sorted by channel index, so device-level addresses (-1) are read first, then channel 0,
		// then the higher channels; each inner set drops repeated addresses.
		Map<Integer, Set<String>> addressesByChannel = new TreeMap<>();
		for (IGroup group : groups) {
			BidCosGroupDefinition definition = BidCosGroupDefinitionMapper.getBidCosGroupDefinition(group.getGroupDefinition());
			for (BidCosVirtualChannelDefinition channelDefinition : definition.getVirtualChannelDefinitions()) {
				for (BidCosVirtualChannelStatusParameter parameter : channelDefinition.getStatusParameters()) {
					for (BidCosParameterMapping mapping : parameter.getParameterMappings()) {
						for (GroupMember member : group.getGroupMembers()) {
							// Only members whose type equals the mapping's member type count. The
							// member's label serves as its address: label "ABC" with channel index
							// 1 gives "ABC:1", and with -1 just "ABC".
							if (member.getGroupMemberType().equals(mapping.getBidCosDeviceType())) {
								addressesByChannel.computeIfAbsent(mapping.getChannelIndex(), index -> new LinkedHashSet<>())
										.add(mapping.getChannelIndex() == -1 ? member.getLabel() : member.getLabel() + ":" + mapping.getChannelIndex());
							}
						}
					}
				}
			}
		}
		for (Set<String> addresses : addressesByChannel.values()) {
			for (String address : addresses) {
				try {
					// Every value of the member's VALUES paramset goes to the dispatcher, not only
					// the mapped parameter.
					for (Map.Entry<String, Object> value : bidCosService.getParameterSet(address, "VALUES", null).entrySet()) {
						dispatcher.event(address, value.getKey(), value.getValue());
					}
				} catch (RpcFault e) {
					// A failing member is logged and the remaining addresses are still read.
					log.error("No values of group member " + address + ": " + e.getMessage());
				}
			}
		}
	}

	/**
	 * @return the device of that address at the BidCos-RF service as a group member, null if the service has none
	 */
	@Override
	public GroupMember getAvailableGroupMember(String address) {
		try {
			// The address is passed as both of the first two arguments; the member type comes from
			// the service's device description.
			return new GroupMember(address, address, new MemberType(bidCosService.getDeviceDescription(address).getType()));
		} catch (RpcFault e) {
			log.error("No device " + address + ": " + e.getMessage());
			return null;
		}
	}
}
