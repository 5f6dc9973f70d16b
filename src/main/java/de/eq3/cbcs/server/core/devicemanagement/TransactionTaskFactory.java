/*
 * Builds Transaction objects: each holds an ordered task list of frame sends, coprocessor
 * commands, object model updates and persistence commands, plus priority, caller ID, request ID
 * and the devices it concerns. Transactions for one device go through deviceTransaction, which
 * takes the priority from the device's listener mode. Coprocessor-wide ones use
 * AS_SOON_AS_POSSIBLE and no device list. In the link and configuration transactions the frames to
 * the device come first, followed by the object model, persistence and pending-notification tasks.
 * Hex addresses pass through getAddress, which rejects any that do not decode to 3 bytes before a
 * task is built.
 */
package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.hmipcommand.AccessPointCoprocessorFactoryResetCommand;
import de.eq3.cbcs.hmipcommand.AccessPointCoprocessorGetDefaultIpCommand;
import de.eq3.cbcs.hmipcommand.AccessPointCoprocessorGetDutyCycleCommand;
import de.eq3.cbcs.hmipcommand.AddLinkPartnerCommand;
import de.eq3.cbcs.hmipcommand.CancelOtauIntervalCommand;
import de.eq3.cbcs.hmipcommand.DevicePersistenceCommand;
import de.eq3.cbcs.hmipcommand.RemoveLinkPartnerCommand;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.hmipcommand.SendFrameOnOtauIntervalCommand;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationData;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddressType;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrame;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceExclusionRequestFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionAcceptFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementCommandType;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementHeader;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteResponse;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteResponseFrame;
import de.eq3.cbcs.server.core.vertx.dto.persistence.IPersistenceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkValuesCommandDTO;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import io.vertx.core.Vertx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the {@link Transaction}s the server runs on an access point: the task lists of frames to send, coprocessor,
 * object model and persistence commands.
 */
public final class TransactionTaskFactory {

	/** Parameters written with one SET_PARAMETER_BY_INDEX frame */
	static final int MAX_PARAMETERS_PER_FRAME = 16;

	/**
	 * Only static factories exist here, so no instance is ever created.
	 */
	private TransactionTaskFactory() {
	}

	/**
	 * Removes a device: with <code>force</code> the device is asked to leave the network first, then it is removed
	 * from the link partners of the coprocessor, the object model and persistence.
	 */
	public static Transaction createExcludeTransaction(Vertx vertx, ShareableHMIPAccessPoint accessPoint, IDevice device,
			boolean force, String callerID, int requestID) throws InvalidParameterLengthException {
		// The same 3-byte array goes into both the exclusion request frame and the coprocessor
		// link partner removal.
		byte[] address = getAddress(device.getAddress());
		ArrayList<Object> tasks = new ArrayList<>();
		// Without force no frame is sent to the device: only the coprocessor entry, the object
		// model and persistence are cleared. With force,
		// HMIPNetworkManagementHandler.handleExclusionReady inserts the conclude frame right after
		// this request task when the device answers.
		if (force) {
			tasks.add(new SendFrameCommand(
					new DeviceExclusionRequestFrame(new byte[3], address, MacSecurityControl.MAC_SECURITY_ENABLED),
					device.getListenerMode()));
		}
		// The coprocessor entry is removed before the object model delete and the persistence
		// delete.
		tasks.add(new RemoveLinkPartnerCommand(address));
		tasks.add(new ObjectModelDeleteDeviceCommand(device, vertx));
		// persistence() wraps the DTO's JSON map in a DevicePersistenceCommand.
		tasks.add(persistence(new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_DEVICE, device.getID())));
		return deviceTransaction(tasks, device, callerID, requestID);
	}

	/**
	 * Adds the new device to the link partners of the coprocessor and sends it the inclusion accept frame.
	 */
	public static Transaction createInclusionAcceptTransaction(byte[] newAddress, byte operationMode,
			DeviceInclusionAcceptFrame acceptFrame, IDevice device, String callerID) throws InvalidParameterLengthException {
		// Only the new address is checked here. The device's own address is not read, and the link
		// partner entry is made from newAddress and operationMode.
		ByteArrayUtils.validateParameterLength(newAddress, 3, "new device address");
		ArrayList<Object> tasks = new ArrayList<>();
		tasks.add(new AddLinkPartnerCommand(newAddress, operationMode));
		// HMIPNetworkManagementHandler.handleInclusionConfirmation finishes this task only when
		// the confirmation's source equals the new address in this accept frame.
		tasks.add(new SendFrameCommand(acceptFrame, device.getListenerMode()));
		// The priority is fixed at AS_SOON_AS_POSSIBLE whatever the listener mode, and the request
		// ID is NOT_USED_REQUEST_ID rather than one from the caller.
		return new Transaction(tasks, TransactionPriority.AS_SOON_AS_POSSIBLE, callerID, Transaction.NOT_USED_REQUEST_ID,
				Collections.singletonList(device));
	}

	/**
	 * Tells all routers, unasked, that the new device is reached directly and how it listens.
	 */
	public static Transaction createUnsolicitedRouteResponseTransaction(IDevice device, byte operationMode,
			String callerID) throws InvalidParameterLengthException {
		// The device address, checked to be 3 bytes, is wrapped as an HM_ADDRESS link partner
		// address.
		LinkPartnerAddress deviceAddress = linkPartnerAddress(getAddress(device.getAddress()));
		RouteResponse routeResponse = new RouteResponse();
		routeResponse.setIpDestinationAddress(deviceAddress);
		// Destination and next hop are the same address and the distance is 1, which describes the
		// device as one hop away with no intermediate router.
		routeResponse.setNextHopAddress(deviceAddress);
		routeResponse.setOperationMode(operationMode);
		// Without the valid flag set, the operation mode just stored would be marked as not valid
		// in the response.
		routeResponse.setOperationModeValid(true);
		routeResponse.setDistance((byte) 1);
		// The frame goes to the all-routers multicast address, not to one device.
		RouteResponseFrame frame = new RouteResponseFrame(new RouteManagementHeader(new byte[3],
				MacHeader.MULTICAST_ADDRESS_ALL_ROUTERS, RouteManagementCommandType.ROUTE_RESPONSE));
		frame.getRouteResponses().add(routeResponse);
		ArrayList<Object> tasks = new ArrayList<>();
		// With answerExpected false, the task waits only for the coprocessor's report that the
		// frame was sent, as the createSendFramesTransaction comment describes for multicast
		// frames.
		tasks.add(new SendFrameCommand(frame, ListenerMode.PERMANENT_LISTENER, false));
		// This constructor takes no request ID and no device list.
		return new Transaction(tasks, TransactionPriority.AS_SOON_AS_POSSIBLE, callerID);
	}

	/**
	 * Requests one part of a configuration list of a channel (or of one of its links).
	 */
	public static Transaction createRequestConfigurationTransaction(IDevice device, byte applicationSequenceNumber,
			byte channelIndex, LinkPartnerAddress linkPartnerAddress, int linkPartnerChannelIndex, byte parameterList,
			byte startParameterId, String callerID, int requestID) {
		// The int link partner channel is cast to byte, so values above 127 keep their low 8 bits;
		// for example 200 becomes -56, bit pattern 0xC8.
		return sendFrameTransaction(device, HomeMaticIPFrameFactory.createConfigurationDataRequestFrame(new byte[3],
				ByteArrayUtils.getBytes(device.getAddress()), applicationSequenceNumber, channelIndex, linkPartnerAddress,
				(byte) linkPartnerChannelIndex, parameterList, startParameterId), callerID, requestID);
	}

	/**
	 * Requests the link partners of a channel, starting with the partner number <code>startIndex</code>.
	 */
	public static Transaction createRequestLinksTransaction(ShareableHMIPAccessPoint accessPoint, IDevice device,
			int channelIndex, String callerID, int requestID, byte startIndex) {
		// The application sequence number is read from the access point when the frame is built.
		// startIndex lets callers page through the partner list.
		return sendFrameTransaction(device, HomeMaticIPFrameFactory.createRequestLinkPartnerListFrame(new byte[3],
				ByteArrayUtils.getBytes(device.getAddress()), accessPoint.getApplicationSequenceNumber(), (byte) channelIndex,
				startIndex), callerID, requestID);
	}

	/**
	 * Creates a link on the device and marks it established (still to be configured if it was
	 * {@link LinkState#TO_BE_ADDED_AND_CONFIGURED}).
	 */
	public static Transaction createCreateLinkTransaction(Vertx vertx, ShareableHMIPAccessPoint accessPoint, IDevice device,
			int channelIndex, IDevice linkPartnerDevice, int linkPartnerChannelIndex, String callerID, int requestID,
			LinkState linkState) throws InvalidParameterLengthException {
		// The partner device's ID, channel and address are copied into a fresh LinkPartner, so the
		// state change in createLinkTransaction touches only this new object.
		return createLinkTransaction(vertx, accessPoint, device, channelIndex,
				new LinkPartner(linkPartnerDevice.getID(), linkPartnerChannelIndex, linkPartnerDevice.getAddress()), callerID,
				requestID, linkState);
	}

	/**
	 * Creates a link from a channel of the device to a channel of the central device (the access point).
	 */
	public static Transaction createCreateCentralDeviceLinkTransaction(Vertx vertx, ShareableHMIPAccessPoint accessPoint,
			IDevice device, int channelIndex, int centralDeviceChannelIndex, String callerID, int requestID,
			LinkState linkState) throws InvalidParameterLengthException {
		// The central device is the access point itself: its ID constant and the access point's
		// address. getAddress in createLinkTransaction throws if that address is null or not 3
		// bytes.
		return createLinkTransaction(vertx, accessPoint, device, channelIndex, new LinkPartner(
				LinkPartner.CENTRAL_DEVICE_LINK_PARTNER_ID, centralDeviceChannelIndex, accessPoint.getAddress()), callerID,
				requestID, linkState);
	}

	/**
	 * Removes a link from the device, the object model and persistence.
	 */
	public static Transaction createRemoveLinkTransaction(Vertx vertx, ShareableHMIPAccessPoint accessPoint, IDevice device,
			int channelIndex, LinkPartner linkPartner, String callerID, int requestID) throws InvalidParameterLengthException {
		ArrayList<Object> tasks = new ArrayList<>();
		// Both the device address and the partner address are validated by getAddress before any
		// task is added, so a bad address yields no transaction at all.
		tasks.add(new SendFrameCommand(HomeMaticIPFrameFactory.createRemoveLinkFrame(new byte[3], getAddress(device.getAddress()),
				accessPoint.getApplicationSequenceNumber(), (byte) channelIndex,
				linkPartnerAddress(getAddress(linkPartner.getAddress())), (byte) linkPartner.getChannelIndex()),
				device.getListenerMode()));
		// The object model removal follows the frame in the list and is followed by the link
		// removal in persistence and a save of the whole device.
		tasks.add(new ObjectModelRemoveLinkPartnerCommand(device, channelIndex, linkPartner));
		tasks.add(persistence(new PersistenceDeviceLinkCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_REMOVE_DEVICE_LINK,
				device.getID(), channelIndex, linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex())));
		tasks.add(persistence(new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID())));
		// The pending notification is the last task, after the model and persistence tasks.
		tasks.add(new NotifyDeviceConfigurationPendingChangedCommand(vertx, device));
		return deviceTransaction(tasks, device, callerID, requestID);
	}

	/**
	 * Removes the link from a channel of the device to a channel of the central device.
	 */
	public static Transaction createRemoveCentralDeviceLinkTransaction(Vertx vertx, ShareableHMIPAccessPoint accessPoint,
			IDevice device, int channelIndex, int centralDeviceChannelIndex, String callerID, int requestID)
			throws InvalidParameterLengthException {
		// This delegates to createRemoveLinkTransaction with a central-device partner built the
		// same way as in createCreateCentralDeviceLinkTransaction.
		return createRemoveLinkTransaction(vertx, accessPoint, device, channelIndex, new LinkPartner(
				LinkPartner.CENTRAL_DEVICE_LINK_PARTNER_ID, centralDeviceChannelIndex, accessPoint.getAddress()), callerID,
				requestID);
	}

	/**
	 * Writes one configuration list of a channel, then persists the values, updates the cyclic timeout and tells the
	 * backend whether transmissions are still pending.
	 */
	public static Transaction createDeviceConfigurationTransaction(Vertx vertx, IDevice device,
			ShareableHMIPAccessPoint accessPoint, byte channelIndex, int listNumber, Map<Byte, ConfigurationData> configuration,
			Map<String, Object> parameters, String callerID, int requestID) {
		ArrayList<Object> tasks = new ArrayList<>();
		// The channel's own configuration uses the device-configuration link partner with partner
		// channel 0, the same pair DeviceChannelConfigurationMapKey uses for that key. Only the
		// single list listNumber is written.
		addParameterSettingTasks(tasks, accessPoint, device, channelIndex, LinkPartnerAddress.getDeviceConfigurationLinkPartner(),
				(byte) 0, listNumber, configuration);
		// The device receives the index-keyed configuration map, while persistence and the cyclic
		// timeout get the name-keyed parameters map. Nothing here compares the two.
		tasks.add(persistence(new PersistenceDeviceChannelValuesCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION, device.getID(), channelIndex, parameters)));
		tasks.add(new CyclicTimeoutUpdateCommand(vertx, device.getID(), channelIndex, parameters));
		tasks.add(new NotifyDeviceConfigurationPendingChangedCommand(vertx, device));
		return deviceTransaction(tasks, device, callerID, requestID);
	}

	/**
	 * Writes the configuration lists of a link, then persists the values and marks the link established.
	 */
	public static Transaction createLinkConfigurationTransaction(Vertx vertx, IDevice device,
			ShareableHMIPAccessPoint accessPoint, byte channelIndex, LinkPartner linkPartner, byte linkPartnerChannelIndex,
			Map<Integer, Map<Byte, ConfigurationData>> configuration, Map<String, Object> parameters, String callerID,
			int requestID) {
		ArrayList<Object> tasks = new ArrayList<>();
		// getBytes is used instead of getAddress, so no length check runs and this method declares
		// no checked exception.
		LinkPartnerAddress partnerAddress = linkPartnerAddress(ByteArrayUtils.getBytes(linkPartner.getAddress()));
		// The TreeMap copy orders lists by ascending number; for example keys {3, 1} write list 1
		// first. Each list gets its own start, values and commit frames.
		for (Map.Entry<Integer, Map<Byte, ConfigurationData>> list : new TreeMap<>(configuration).entrySet()) {
			addParameterSettingTasks(tasks, accessPoint, device, channelIndex, partnerAddress, linkPartnerChannelIndex,
					list.getKey(), list.getValue());
		}
		tasks.add(persistence(new PersistenceDeviceLinkValuesCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_LINK,
				device.getID(), channelIndex, linkPartner.getLinkPartnerID(), linkPartnerChannelIndex, parameters)));
		// A new LinkPartner copy is entered in the object model. The caller's object is not
		// stored.
		tasks.add(new ObjectModelAddLinkPartnerCommand(device, channelIndex,
				new LinkPartner(linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex(), linkPartner.getAddress())));
		tasks.add(persistence(new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID())));
		// The pending notification follows the model and persistence updates, as in the other link
		// transactions.
		tasks.add(new NotifyDeviceConfigurationPendingChangedCommand(vertx, device));
		return deviceTransaction(tasks, device, callerID, requestID);
	}

	/**
	 * Sends the frames to the device one after the other; with <code>answerExpected</code> each awaits the device's
	 * answer, else the coprocessor's report that it was sent (a frame to a multicast address).
	 */
	public static Transaction createSendFramesTransaction(IDevice device, List<? extends IHomeMaticIPFrame> frames,
			boolean answerExpected, String callerID, int requestID) {
		ArrayList<Object> tasks = new ArrayList<>();
		// There is one task per frame in list order, and all share one answerExpected flag. An
		// empty list gives a transaction without tasks.
		for (IHomeMaticIPFrame frame : frames) {
			tasks.add(new SendFrameCommand(frame, device.getListenerMode(), answerExpected));
		}
		return deviceTransaction(tasks, device, callerID, requestID);
	}

	/**
	 * Enters the device with its current listener mode in the link partners of the coprocessor again and saves it.
	 */
	public static Transaction createListenerModeUpdateTransaction(IDevice device, String callerID, int requestID) {
		ArrayList<Object> tasks = new ArrayList<>();
		// The listener mode's byte value serves as the operation mode of the coprocessor entry, as
		// in the all-devices transaction below.
		tasks.add(new AddLinkPartnerCommand(ByteArrayUtils.getBytes(device.getAddress()), device.getListenerMode().getValue()));
		tasks.add(persistence(new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID())));
		return deviceTransaction(tasks, device, callerID, requestID);
	}

	/**
	 * This is a single coprocessor command at AS_SOON_AS_POSSIBLE with no device list.
	 */
	public static Transaction createAccessPointCoprocessorFactoryResetTransaction(ShareableHMIPAccessPoint accessPoint,
			String callerID, int requestID) {
		return accessPointTransaction(new AccessPointCoprocessorFactoryResetCommand(), callerID, requestID);
	}

	public static Transaction createAccessPointCoprocessorGetDutyCycleTransaction(ShareableHMIPAccessPoint accessPoint,
			String callerID, int requestID) {
		return accessPointTransaction(new AccessPointCoprocessorGetDutyCycleCommand(), callerID, requestID);
	}

	public static Transaction createAccessPointCoprocessorGetDefaultIpTransaction(ShareableHMIPAccessPoint accessPoint,
			String callerID, int requestID) {
		return accessPointTransaction(new AccessPointCoprocessorGetDefaultIpCommand(), callerID, requestID);
	}

	/**
	 * Adds every device of the access point to the link partners of its coprocessor again.
	 */
	public static Transaction createAccessPointCoprocessorAddAllDevicesAsLinkPartnerTransaction(
			ShareableHMIPAccessPoint accessPoint, String callerID, int requestID) {
		ArrayList<Object> tasks = new ArrayList<>();
		// There is one AddLinkPartnerCommand per device, in the device map's iteration order. An
		// empty map gives a transaction with no tasks.
		for (HMIPDevice device : accessPoint.getDeviceMap().values()) {
			tasks.add(new AddLinkPartnerCommand(ByteArrayUtils.getBytes(device.getAddress()), device.getListenerMode().getValue()));
		}
		return new Transaction(tasks, TransactionPriority.AS_SOON_AS_POSSIBLE, callerID, requestID, null);
	}

	/**
	 * Sends an OTAU frame and awaits the device's status answer, also to a frame without the response bit (end, unicast
	 * data): the update handlers take it as the response of their transaction.
	 */
	public static Transaction createNewOTAUTransaction(ShareableHMIPAccessPoint accessPoint, OTAUFrame frame, String callerID,
			int requestID, List<IDevice> devices) {
		ArrayList<Object> tasks = new ArrayList<>();
		// The listener mode and priority come from the frame rather than a device. The device list
		// is the caller's and may hold several devices.
		tasks.add(new SendFrameCommand(frame, frame.getListenerMode()));
		return new Transaction(tasks, TransactionPriority.getByListenerMode(frame.getListenerMode()), callerID, requestID, devices);
	}

	/**
	 * This is a single coprocessor command that ends the OTAU interval, with no device list.
	 */
	public static Transaction createCancelOTAUIntervallTransaction(ShareableHMIPAccessPoint accessPoint, String callerID,
			int requestID) {
		return accessPointTransaction(new CancelOtauIntervalCommand(), callerID, requestID);
	}

	/**
	 * Sends an OTAU frame within the OTAU interval of the coprocessor.
	 */
	public static Transaction createNewOTAUOnIntervallTransaction(ShareableHMIPAccessPoint accessPoint, OTAUFrame frame,
			String callerID, int requestID, boolean startNewInterval) {
		ArrayList<Object> tasks = new ArrayList<>();
		// startNewInterval is passed on unchanged to the coprocessor command.
		tasks.add(new SendFrameOnOtauIntervalCommand(frame, frame.getListenerMode(), startNewInterval));
		return new Transaction(tasks, TransactionPriority.getByListenerMode(frame.getListenerMode()), callerID, requestID, null);
	}

	private static Transaction createLinkTransaction(Vertx vertx, ShareableHMIPAccessPoint accessPoint, IDevice device,
			int channelIndex, LinkPartner linkPartner, String callerID, int requestID, LinkState linkState)
			throws InvalidParameterLengthException {
		ArrayList<Object> tasks = new ArrayList<>();
		// Both addresses are validated before the state below is touched, so a thrown exception
		// leaves linkPartner unchanged.
		tasks.add(new SendFrameCommand(HomeMaticIPFrameFactory.createCreateLinkFrame(new byte[3], getAddress(device.getAddress()),
				accessPoint.getApplicationSequenceNumber(), (byte) channelIndex,
				linkPartnerAddress(getAddress(linkPartner.getAddress())), (byte) linkPartner.getChannelIndex()),
				device.getListenerMode()));
		// The state changes now, while the transaction is built, not when the device confirms. A
		// link waiting to be added and configured is recorded as still to be configured, and other
		// states are left as they are. handleReinclude sets links to TO_BE_ADDED_AND_CONFIGURED.
		if (linkState == LinkState.TO_BE_ADDED_AND_CONFIGURED) {
			linkPartner.setState(LinkState.TO_BE_CONFIGURED);
		}
		// The same LinkPartner object, with its possibly updated state, is what the object model
		// receives.
		tasks.add(new ObjectModelAddLinkPartnerCommand(device, channelIndex, linkPartner));
		tasks.add(persistence(new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID())));
		tasks.add(new NotifyDeviceConfigurationPendingChangedCommand(vertx, device));
		return deviceTransaction(tasks, device, callerID, requestID);
	}

	/**
	 * Adds the frames that write one parameter list: start, the values by index and commit.
	 */
	private static void addParameterSettingTasks(List<Object> tasks, ShareableHMIPAccessPoint accessPoint, IDevice device,
			byte channelIndex, LinkPartnerAddress linkPartnerAddress, byte linkPartnerChannelIndex, int listNumber,
			Map<Byte, ConfigurationData> configuration) {
		// The device address is converted without a length check; the frame factory gets the raw
		// bytes.
		byte[] address = ByteArrayUtils.getBytes(device.getAddress());
		tasks.add(new SendFrameCommand(HomeMaticIPFrameFactory.createStartParameterSettingFrame(new byte[3], address,
				accessPoint.getApplicationSequenceNumber(), channelIndex, linkPartnerAddress, linkPartnerChannelIndex,
				(byte) listNumber), device.getListenerMode()));
		// The TreeMap orders entries by the signed Byte key, so index 0x90 (-112) comes before
		// 0x05. The values are then copied into an indexable list.
		List<ConfigurationData> data = new ArrayList<>(new TreeMap<>(configuration).values());
		// The configuration is split into value frames of at most 16 entries; for example 35
		// entries give parts starting at 0, 16 and 32 with sizes 16, 16 and 3. An empty
		// configuration gives only the start and commit frames.
		for (int from = 0; from < data.size(); from += MAX_PARAMETERS_PER_FRAME) {
			// The subList is copied, so each frame gets its own list that does not depend on data.
			List<ConfigurationData> part = new ArrayList<>(data.subList(from, Math.min(data.size(), from + MAX_PARAMETERS_PER_FRAME)));
			tasks.add(new SendFrameCommand(HomeMaticIPFrameFactory.createSetParameterByIndexFrame(new byte[3], address,
					accessPoint.getApplicationSequenceNumber(), part), device.getListenerMode()));
		}
		// The commit frame follows every value frame of this list.
		tasks.add(new SendFrameCommand(HomeMaticIPFrameFactory.createCommitParameterSettingFrame(new byte[3], address,
				accessPoint.getApplicationSequenceNumber()), device.getListenerMode()));
	}

	private static Transaction sendFrameTransaction(IDevice device, IHomeMaticIPFrame frame,
			String callerID, int requestID) {
		ArrayList<Object> tasks = new ArrayList<>();
		// This uses the two-argument SendFrameCommand constructor, unlike the calls that pass
		// answerExpected explicitly.
		tasks.add(new SendFrameCommand(frame, device.getListenerMode()));
		return deviceTransaction(tasks, device, callerID, requestID);
	}

	private static Transaction deviceTransaction(ArrayList<Object> tasks, IDevice device, String callerID, int requestID) {
		// The priority follows the device's listener mode, and the device list is an immutable
		// single-element list.
		return new Transaction(tasks, TransactionPriority.getByListenerMode(device.getListenerMode()), callerID, requestID,
				Collections.singletonList(device));
	}

	/**
	 * This wraps one task at AS_SOON_AS_POSSIBLE with a null device list, since the command
	 * concerns the whole access point.
	 */
	private static Transaction accessPointTransaction(Object task, String callerID, int requestID) {
		ArrayList<Object> tasks = new ArrayList<>();
		tasks.add(task);
		return new Transaction(tasks, TransactionPriority.AS_SOON_AS_POSSIBLE, callerID, requestID, null);
	}

	private static DevicePersistenceCommand persistence(IPersistenceCommandDTO commandDTO) {
		// The DTO is serialized to JSON and its backing map is handed to the command; the command
		// never holds the DTO itself.
		return new DevicePersistenceCommand(commandDTO.toJson().getMap());
	}

	private static LinkPartnerAddress linkPartnerAddress(byte[] address) {
		// The type is always HM_ADDRESS, and the array is stored without a length check of its
		// own.
		LinkPartnerAddress linkPartnerAddress = new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS);
		linkPartnerAddress.setAddress(address);
		return linkPartnerAddress;
	}

	/**
	 * @throws InvalidParameterLengthException
	 *             if the hex address is missing or not 3 bytes long
	 */
	private static byte[] getAddress(String hexAddress) throws InvalidParameterLengthException {
		// A null hex string becomes a null array instead of being passed to getBytes, so
		// validateParameterLength handles the missing-address case.
		byte[] address = hexAddress == null ? null : ByteArrayUtils.getBytes(hexAddress);
		ByteArrayUtils.validateParameterLength(address, 3, "HomeMatic IP address");
		return address;
	}
}
