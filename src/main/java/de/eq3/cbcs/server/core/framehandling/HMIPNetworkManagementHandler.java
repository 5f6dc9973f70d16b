package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.InclusionMode;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.hmipcommand.GetInclusionDataCommand;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceExclusionConcludeFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionAcceptFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionRequestFrame;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.NotifyDeviceConfigurationPendingChangedCommand;
import de.eq3.cbcs.server.core.devicemanagement.ObjectModelDeleteDeviceCommand;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceInclusionRequestedNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDescDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceTypeDTO;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * handles network management frames: inclusion requests, exclusion, re-inclusion
 */
public class HMIPNetworkManagementHandler {
	/** Logger instance */
	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPNetworkManagementHandler.class);

	/**
	 * process a network management frame received by a HMIP AP
	 * 
	 * @param accessPoint
	 *          the HMIP AP the frame was received by
	 * @param nmFrame
	 *          the received network management frame
	 * @param vertx
	 *          Vert.x instance
	 */
	public static void handleNetworkManagementFrame(final ShareableHMIPAccessPoint accessPoint,
			final IHomeMaticIPFrame nmFrame, final Vertx vertx) {
		switch (nmFrame.getFrameType()) {
		case HMIP_NM_DEVICE_INCLUSION_REQUEST:
			handleInclusionRequest(accessPoint, (DeviceInclusionRequestFrame) nmFrame, vertx);
			break;

		case HMIP_NM_DEVICE_EXCLUDE_READY:
			handleExclusionReady(accessPoint, nmFrame, vertx);
			break;

		case HMIP_NM_DEVICE_INCLUSION_CONFIRMATION:
			handleInclusionConfirmation(accessPoint, nmFrame, vertx);
			break;

		default:
			logger.debug("AP {}: network management frame {} not handled", accessPoint.getID(), nmFrame.getFrameType());
			break;
		}
	}

	/**
	 * A device asks to join: accepted if the AP includes all devices or the device is on its white list. A new device
	 * is created from the device type catalogue with a free address, a known one of this AP is re-included under its
	 * address. The coprocessor is then asked for the inclusion data for the key server.
	 */
	private static void handleInclusionRequest(final ShareableHMIPAccessPoint accessPoint,
			final DeviceInclusionRequestFrame request, final Vertx vertx) {
		final String deviceID = ByteArrayUtils.getHexString(request.getSGTIN());
		final InclusionMode mode = accessPoint.getInclusionMode();
		if (mode == InclusionMode.MODE_OFF
				|| (mode == InclusionMode.MODE_LIST && !accessPoint.inclusionWhiteListContains(deviceID))) {
			logger.debug("AP {}: Inclusion {}: request ignored in inclusion mode {}", accessPoint.getID(), deviceID, mode);
			return;
		}
		final LocalMap<String, IDevice> devices = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
		IDevice device = devices.get(deviceID);
		if (device == null) {
			device = createDevice(accessPoint, request, vertx, devices);
			if (device == null) {
				return;
			}
		} else if (accessPoint.getDevice(device.getAddress()) != device) {
			logger.warn("AP {}: Inclusion {}: device belongs to another access point", accessPoint.getID(), deviceID);
			return;
		} else if (device.getInclusionState() == InclusionState.INCLUDED
				|| device.getInclusionState() == InclusionState.TO_BE_EXCLUDED) {
			device.setInclusionState(InclusionState.REINCLUDE_REQUESTED);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("AP {}: Inclusion {}: Step 1 Inclusion Request", accessPoint.getID(), deviceID);
		}
		final DeviceType type = device.getDeviceType();
		final HMIPDeviceDescription description = (HMIPDeviceDescription) device.getDeviceDescription();
		final DeviceInclusionRequestedNotificationDTO notification = new DeviceInclusionRequestedNotificationDTO(
				accessPoint.getID(), deviceID, "event", -1, BackendNotificationType.DEVICE_INCLUSION_REQUESTED,
				new DeviceTypeDTO(type.getLabel(), type.getId(), type.getManufacturerCode(), type.isUpdatable(), description.getType()),
				new DeviceDescDTO(description.getId(), description.getType(), description.getDescription(), description.getVersion()));
		vertx.eventBus().publish("backend.notification.hmip", notification.toJson());

		final ArrayList<Object> tasks = new ArrayList<>();
		tasks.add(new GetInclusionDataCommand(request, ByteArrayUtils.getBytes(device.getAddress())));
		final Transaction transaction = new Transaction(tasks, TransactionPriority.AS_SOON_AS_POSSIBLE, "event",
				Transaction.NOT_USED_REQUEST_ID, Collections.singletonList(device));
		if (accessPoint.getTransactionManager().addTransaction(transaction)) {
			startWorker(accessPoint, vertx);
		}
	}

	/**
	 * @return the new device, added to the shared device map and the AP, or null if its type is unknown or no address
	 *         is free
	 */
	private static IDevice createDevice(final ShareableHMIPAccessPoint accessPoint, final DeviceInclusionRequestFrame request,
			final Vertx vertx, final LocalMap<String, IDevice> devices) {
		final String deviceID = ByteArrayUtils.getHexString(request.getSGTIN());
		final LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypes = vertx.sharedData()
				.getLocalMap("devicemanagement.hmip.devicetypes");
		final ShareableDeviceTypeList typeList = deviceTypes
				.get(new DeviceTypeMapKey(request.getManufacturerCode(), request.getManufacturerDeviceType()));
		final DeviceType type = typeList == null ? null : typeList.getDeviceTypeByVersion(request.getManufacturerFirmwareVersion());
		if (type == null) {
			logger.warn("AP {}: Inclusion {}: unknown device type 0x{} of manufacturer 0x{}", accessPoint.getID(), deviceID,
					Integer.toHexString(request.getManufacturerDeviceType()), Integer.toHexString(request.getManufacturerCode()));
			return null;
		}
		final String address = getFreeAddress(accessPoint);
		if (address == null) {
			logger.warn("AP {}: Inclusion {}: no free device address", accessPoint.getID(), deviceID);
			return null;
		}
		final ShareableHMIPDevice device = new ShareableHMIPDevice(deviceID, (HMIPDeviceDescription) type.getDeviceDescription(),
				address, request.getManufacturerFirmwareVersion(), 0, (byte) 0, request.getListenerMode(), type);
		devices.put(deviceID, device);
		accessPoint.addDevice(device);
		return device;
	}

	/**
	 * @return the first address after the AP's own one that no device of the AP uses, outside the multicast ranges
	 *         (E..., F...), or null
	 */
	private static String getFreeAddress(final ShareableHMIPAccessPoint accessPoint) {
		if (accessPoint.getAddress() == null) {
			return null;
		}
		final int apAddress = Integer.parseInt(accessPoint.getAddress(), 16);
		for (int i = 1; i < 0x1000000; i++) {
			final int address = (apAddress + i) & 0xFFFFFF;
			final String hexAddress = String.format("%06X", address);
			if (address != 0 && address < 0xE00000 && accessPoint.getDevice(hexAddress) == null) {
				return hexAddress;
			}
		}
		return null;
	}

	/**
	 * The device is ready to leave: it gets the exclusion conclude frame. If it answers our exclusion request, the
	 * conclude is sent right after the request, before the rest of the exclusion transaction.
	 */
	private static void handleExclusionReady(final ShareableHMIPAccessPoint accessPoint, final IHomeMaticIPFrame readyFrame,
			final Vertx vertx) {
		final byte[] address = readyFrame.getHeader().getIpSource();
		final IDevice device = accessPoint.getDevice(ByteArrayUtils.getHexString(address));
		if (device == null) {
			logger.debug("AP {}: exclusion ready from unknown address {}", accessPoint.getID(), ByteArrayUtils.getHexString(address));
			return;
		}
		final SendFrameCommand conclude = new SendFrameCommand(
				new DeviceExclusionConcludeFrame(new byte[3], address, MacSecurityControl.MAC_SECURITY_ENABLED),
				device.getListenerMode(), false);
		final TransactionManager transactionManager = accessPoint.getTransactionManager();
		final Object task = transactionManager.getCurrentTask();
		if (task instanceof SendFrameCommand
				&& ((SendFrameCommand) task).getFrame().getFrameType() == HomeMaticIPFrameType.HMIP_NM_DEVICE_EXCLUDE_REQUEST
				&& Arrays.equals(((SendFrameCommand) task).getFrame().getHeader().getDestination(), address)) {
			final SendFrameCommand requestCommand = (SendFrameCommand) task;
			final List<Object> tasks = transactionManager.getCurrentTransaction().getTransactionTaskList();
			tasks.add(tasks.indexOf(task) + 1, conclude);
			if (!requestCommand.isCoproSendSucessfull()) {
				// the adapter's response to the request is still to come, it finishes the task
				requestCommand.setApplicationReceived(true);
			} else {
				vertx.cancelTimer(transactionManager.getTimerID());
				transactionManager.taskFinishedSuccessfully();
				startWorker(accessPoint, vertx);
			}
		} else {
			final ArrayList<Object> tasks = new ArrayList<>();
			tasks.add(conclude);
			if (transactionManager.addTransaction(new Transaction(tasks, TransactionPriority.AS_SOON_AS_POSSIBLE, "event",
					Transaction.NOT_USED_REQUEST_ID, Collections.singletonList(device)))) {
				startWorker(accessPoint, vertx);
			}
		}
	}

	/**
	 * The device confirms the inclusion accept frame sent to its new address: the accept task is done.
	 */
	private static void handleInclusionConfirmation(final ShareableHMIPAccessPoint accessPoint,
			final IHomeMaticIPFrame confirmation, final Vertx vertx) {
		final TransactionManager transactionManager = accessPoint.getTransactionManager();
		final Object task = transactionManager.getCurrentTask();
		if (!(task instanceof SendFrameCommand)
				|| ((SendFrameCommand) task).getFrame().getFrameType() != HomeMaticIPFrameType.HMIP_NM_DEVICE_INCLUSION_ACCEPT
				|| !Arrays.equals(((DeviceInclusionAcceptFrame) ((SendFrameCommand) task).getFrame()).getNewDeviceAddress(),
						confirmation.getHeader().getIpSource())) {
			logger.debug("AP {}: inclusion confirmation from {} not awaited", accessPoint.getID(),
					ByteArrayUtils.getHexString(confirmation.getHeader().getIpSource()));
			return;
		}
		final SendFrameCommand accept = (SendFrameCommand) task;
		if (!accept.isCoproSendSucessfull()) {
			// the adapter's response to the accept is still to come, it finishes the task
			accept.setApplicationReceived(true);
			return;
		}
		vertx.cancelTimer(transactionManager.getTimerID());
		if (transactionManager.taskFinishedSuccessfully()) {
			transactionManager.finishTransaction();
		}
		if (!transactionManager.isIdle()) {
			startWorker(accessPoint, vertx);
		}
	}

	/**
	 * The exclusion conclude frame has been sent: the device is removed from the object model and persistence, and
	 * DEVICE_EXCLUDED is published.
	 * 
	 * @param frame
	 *          the exclusion conclude frame sent
	 * @param vertx
	 *          Vert.x instance
	 * @param accessPoint
	 *          the AP that sent it
	 */
	public static void handleDeviceExcludeConcludeSent(final IHomeMaticIPFrame frame, final Vertx vertx,
			final ShareableHMIPAccessPoint accessPoint) {
		final IDevice device = accessPoint.getDevice(ByteArrayUtils.getHexString(frame.getHeader().getDestination()));
		if (device == null) {
			logger.debug("AP {}: exclusion concluded for unknown address {}", accessPoint.getID(),
					ByteArrayUtils.getHexString(frame.getHeader().getDestination()));
			return;
		}
		new ObjectModelDeleteDeviceCommand(device, vertx).executeCommand();
		vertx.eventBus().send("persistence.hmip",
				new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_DEVICE, device.getID()).toJson());
		final DeviceNotificationDTO notification = new DeviceNotificationDTO(accessPoint.getID(), device.getID(), "event", -1,
				BackendNotificationType.DEVICE_EXCLUDED);
		vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
	}

	/**
	 * A known device has been included again (after a factory reset): its links and configuration are set on it again.
	 * 
	 * @param vertx
	 *          Vert.x instance
	 * @param accessPoint
	 *          the AP of the device
	 * @param device
	 *          the re-included device
	 */
	public static void handleReinclude(final Vertx vertx, final ShareableHMIPAccessPoint accessPoint, final IDevice device) {
		final List<IChannel> channels = device.getChannelList();
		for (int channelIndex = 0; channelIndex < channels.size(); channelIndex++) {
			final IChannel channel = channels.get(channelIndex);
			for (final LinkPartner linkPartner : channel.getLinkPartners()) {
				if (linkPartner.getState() != LinkState.TO_BE_REMOVED) {
					linkPartner.setState(LinkState.TO_BE_ADDED_AND_CONFIGURED);
				}
			}
			final ConfigurationDescription configuration = channel.getChannelDescription().getChannelTypeDescription()
					.getConfigurationDescription();
			if (configuration != null && !configuration.getParameters().isEmpty()) {
				final DeviceChannelCommandDTO restore = new DeviceChannelCommandDTO(accessPoint.getID(), device.getID(),
						channelIndex, "event", -1, BackendCommandType.DEVICE_CONFIG_RESTORE);
				vertx.eventBus().send("backend.command.hmip", restore.toJson());
			}
		}
		device.updateLinkConfigPending();
		new NotifyDeviceConfigurationPendingChangedCommand(vertx, device).executeCommand();
		if (logger.isDebugEnabled()) {
			logger.debug("AP {}: Inclusion {}: re-included, links and configuration to be restored", accessPoint.getID(),
					device.getID());
		}
	}

	private static void startWorker(final ShareableHMIPAccessPoint accessPoint, final Vertx vertx) {
		vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
	}
}
