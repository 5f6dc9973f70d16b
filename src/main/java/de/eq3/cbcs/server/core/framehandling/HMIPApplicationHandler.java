/*
 * Decodes HomeMatic IP application frames received by an access point and turns them into device
 * state changes, transaction completions and Vert.x event-bus messages. handleApplicationFrame is
 * the only public entry. It resolves the sending device from the frame's source address, completes
 * a pending inclusion, queues an application ACK when one is requested, drops duplicates, and then
 * dispatches by frame type to the status, answer, configuration, service, time, OTAU and
 * central-command handlers. Most handlers share the access point's TransactionManager: they match
 * a received frame to the current SendFrameCommand by application sequence number, cancel its
 * timer, finish the transaction and ask the RF worker to run the next task.
 */
package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.IParameterValue;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.AnswerFrame;
import de.eq3.cbcs.protocol.hmip.application.AnswerType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.ConditionalSwitchCommandFrame;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionCommandFrame;
import de.eq3.cbcs.protocol.hmip.application.LevelCommandFrame;
import de.eq3.cbcs.protocol.hmip.application.ServiceFrame;
import de.eq3.cbcs.protocol.hmip.application.StatusData;
import de.eq3.cbcs.protocol.hmip.application.StatusDataType;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.protocol.hmip.application.TimeInfoFrame;
import de.eq3.cbcs.protocol.hmip.application.TimeMasterRequestData;
import de.eq3.cbcs.protocol.hmip.application.UnconditionalSwitchCommandFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationFrame;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrame;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrameType;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.IPAddressExtensionControl;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.command.OTAUCommandType;
import de.eq3.cbcs.server.core.vertx.dto.otau.command.OTAUGenericDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUOTAUFrameEventDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUTransactionResponseMessageDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.ITransactionSubsystemCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemCommandType;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicResponseCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.CentralDeviceCommandNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.CentralDeviceCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelsValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceUpdateStateNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDescDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceTypeDTO;

import io.vertx.core.Vertx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * All members are static, so the logger and the duplication checker below are shared by every
 * access point and device handled in the same class loader. Callers pass the access point, the
 * Vert.x instance and the notification flags on each call instead of configuring an instance.
 */
public class HMIPApplicationHandler {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPApplicationHandler.class);

	/**
	 * Single checker for all devices. It is consulted only after the application ACK has been
	 * queued, so a repeated frame is still acknowledged but is not decoded, not dispatched and
	 * does not refresh UNREACH or trigger a pending-data start a second time.
	 */
	private static HMIPApplicationFrameDuplicationChecker duplicationChecker = new HMIPApplicationFrameDuplicationChecker();

	/**
	 * notifyUnchangedStatus forces every decoded value into the notifications even when it equals
	 * the stored value. rssiDevice is written to the RSSI_DEVICE state parameter.
	 * notifyChannelStatusAtomic enables the per-channel RECEIVED_STATUS_DATA messages, and
	 * notifyChannelStatusTransaction enables the combined RECEIVED_STATUS_DATA_TRANSACTION
	 * message. InvalidParameterLengthException can come from reading the MAC security number or
	 * from the OTAU matching path.
	 */
	public static void handleApplicationFrame(ShareableHMIPAccessPoint accessPoint, IHomeMaticIPFrame frame, byte[] rawFrameData,
			long timestamp, Vertx vertx, boolean notifyUnchangedStatus, Integer rssiDevice, boolean notifyChannelStatusAtomic,
			boolean notifyChannelStatusTransaction) throws InvalidParameterLengthException {
		// The source address is rendered as a hex string because device lookup and the access
		// point's own address are both keyed by that string form; a byte-array comparison would
		// not match.
		String address = ByteArrayUtils.getHexString(frame.getHeader().getIpSource());
		// A null result means the address belongs to no device known to this access point. Such
		// frames are logged and then dropped without any ACK, state update or notification.
		IDevice device = accessPoint.getDevice(address);

		if (device == null) {
			// Frames that carry the access point's own address are only traced. For other unknown
			// senders, service frames are dropped silently and every other frame type produces a
			// warning.
			if (accessPoint.getAddress().equals(address)) {
				logger.trace("AP {}: Frame {} received from AccessPoint", accessPoint.getID(), frame.getFrameType().name());
			} else {
				if (frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_SERVICE) {
					logger.warn("AP {}: Frame {} received from Device with unknown address {}", accessPoint.getID(),
							frame.getFrameType().name(), address);
				}
			}
			return;
		}

		// The cast assumes that every frame routed here has an ApplicationHeader. The sequence
		// number and the response and security flags used further down all come from this header.
		ApplicationHeader header = (ApplicationHeader) frame.getHeader();
		// Starts from the device's request flag. It can be cleared below for time requests, which
		// receive a time frame as their answer instead of an ACK.
		boolean isAnswerToSend = header.isApplicationResponseRequested();
		// The sequence number is masked with 0xFF so it logs as unsigned; a raw byte of -2 shows
		// as 254.
		logger.trace("Handling frame with App sequence number: " + (header.getApplicationSequencenumber() & 0xFF) + " and frame type: "
				+ header.getFrameType() + " ...");
		logger.trace("(isPiggybackACK: " + header.isPiggybackACK() + ", isApplicationResponseRequested: "
				+ header.isApplicationResponseRequested() + ")");

		// Sampled before the ACK transaction is added, so it reflects only work that was already
		// queued for the device. The same value sets the pending flag in the ACK or time frame and
		// later decides whether a PENDING_DATA_COMMAND_START is sent.
		boolean dataPending = device.isAnyTransmissionPending();

		// Remains -1 unless a configuration or OTAU response matches the running transaction. The
		// status and service handlers receive this value, so their notifications carry -1 for
		// unsolicited data.
		int requestID = -1;

		// Inclusion is completed by the first frame with MAC security enabled from a device that
		// is neither INCLUDED nor TO_BE_EXCLUDED. Unsecured frames never complete it, and an
		// already included device skips the whole block.
		if ((device.getInclusionState() != InclusionState.INCLUDED) && (device.getInclusionState() != InclusionState.TO_BE_EXCLUDED)
				&& (header.getMacSecurityControl() != MacSecurityControl.MAC_SECURITY_DISABLED)) {
			BackendNotificationType inclusionNotification = BackendNotificationType.DEVICE_INCLUDED;
			// In both reinclusion states the network-management handler runs first, and the
			// published notification type switches from DEVICE_INCLUDED to DEVICE_REINCLUDED.
			if ((device.getInclusionState() == InclusionState.REINCLUDE_ACCEPTED) || (device.getInclusionState() == InclusionState.REINCLUDE_REQUESTED)) {
				HMIPNetworkManagementHandler.handleReinclude(vertx, accessPoint, device);
				inclusionNotification = BackendNotificationType.DEVICE_REINCLUDED;
			}
			// The state is set before the DeviceDTO is built, so the published notification
			// already reports INCLUDED.
			device.setInclusionState(InclusionState.INCLUDED);
			if (logger.isDebugEnabled()) {
				logger.debug("AP {}: Inclusion {}: Step 5 ApplicationFrame", accessPoint.getID(), device.getID());
			}

			DeviceTypeDTO deviceTypeDTO = new DeviceTypeDTO(device.getDeviceType().getLabel(), device.getDeviceType().getId(), device
					.getDeviceType().getManufacturerCode(), device.getDeviceType().isUpdatable(), device.getDeviceDescription().getType());
			// The cast assumes that devices reaching this path carry an HMIPDeviceDescription; a
			// different description type would throw ClassCastException here.
			HMIPDeviceDescription description = (HMIPDeviceDescription) device.getDeviceDescription();
			DeviceDescDTO deviceDescDTO = new DeviceDescDTO(description.getId(), description.getType(), description.getDescription(),
					description.getVersion());

			DeviceDTO deviceDTO = new DeviceDTO(device.getID(), deviceTypeDTO, deviceDescDTO, device.getFirmwareVersion(),
					device.getAvailableFirmwareVersion(), device.getInclusionState().name(), device.getUpdateState().name());

			// The callerID "event" and requestID -1 mark this as an unsolicited notification that
			// is not tied to any backend request.
			AccessPointDevicesNotificationDTO notification = new AccessPointDevicesNotificationDTO(accessPoint.getID(),
					"event", -1, inclusionNotification, deviceDTO);
			vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
			// Persists the new inclusion state after it has been announced, through a
			// point-to-point message to the persistence address.
			startSaveDevice(device, vertx);
		}

		// The security counter is taken only from single-hop frames. It is read as a 4-byte
		// integer from the MAC security number, which throws InvalidParameterLengthException if
		// that field is shorter.
		if (header.getIpAddressExtensionControl() == IPAddressExtensionControl.SINGLE_HOP) {
			device.setSecurityCounter(ByteArrayUtils.readInt(header.getMacSecurityNumber(), 0, 4));
		}

		IChannel channel;

		// In some special cases no answer is necessary to handle now
		if (frame.getFrameType().equals(HomeMaticIPFrameType.HMIP_APP_TIME_INFO)) {
			TimeInfoFrame timeInfoFrame = (TimeInfoFrame) frame;
			// Time request with data is answered by a time frame instead of an ACK
			if ((timeInfoFrame.getTimeInfoType() == 1)
					&& timeInfoFrame.getRequestData() != null) {
				// When this flag is cleared, the ACK block below is skipped. The reply is then
				// built in the HMIP_APP_TIME_INFO case of the switch.
				isAnswerToSend = false;
			}
		}

		if (isAnswerToSend) {
			// The answer goes to the sender's source address and echoes the received application
			// sequence number, so the device can pair it with its frame. The dataPending flag
			// measured earlier is passed along with it.
			AnswerFrame responseFrame = HomeMaticIPFrameFactory.createAnswer(new byte[3], header.getIpSource(), dataPending,
					((ApplicationHeader) frame.getHeader()).getApplicationSequencenumber(), false, AnswerType.ACK);

			ArrayList<Object> tasks = new ArrayList<Object>();
			// The ACK is always sent with PERMANENT_LISTENER mode, whereas the time response below
			// uses the device's own listener mode.
			tasks.add(new SendFrameCommand(responseFrame, ListenerMode.PERMANENT_LISTENER, false));

			// Wrapped as a one-task transaction with AS_SOON_AS_POSSIBLE priority and the caller
			// "event", so it runs through the same queue as backend-initiated transactions.
			Transaction appACKTransaction = new Transaction(tasks, TransactionPriority.AS_SOON_AS_POSSIBLE, "event");

			// The RF worker is asked to start only when addTransaction returns true. When it
			// returns false, no start message is sent from here.
			if (accessPoint.getTransactionManager().addTransaction(appACKTransaction)) {
				startNextTask(accessPoint, vertx);
			}
		}

		// Placed after the ACK on purpose: a duplicate is still acknowledged, but the switch, the
		// UNREACH/RSSI refresh and the pending-data trigger below are all skipped for it.
		if (duplicationChecker.isFrameDuplicated(device, header, frame, timestamp)) {
			logger.debug("AP {}: Device {} HM /IP Frame duplicated: {} {}", accessPoint.getID(), device.getID(),
					(header.getApplicationSequencenumber() & 0xFF), frame.getFrameType());
			return;
		}

		switch (frame.getFrameType()) {
			case HMIP_APP_CONFIGURATION_RESPONSE_CONFIGURATION_DATA:
			case HMIP_APP_CONFIGURATION_RESPONSE_LINK_PARTNER_LIST:
				ConfigurationFrame configFrame = (ConfigurationFrame) frame;
				// The caller ID is read before checkTransactionWaitingForFrame, because that call
				// can finish the transaction and move the manager on to another one.
				String callerID = accessPoint.getTransactionManager().getCurrentTransactionCallerID();
				// Returns the request ID of a finished or still-running matching transaction, or
				// -1 if this response does not answer the current task. The raw frame is forwarded
				// to the transaction subsystem in every case, tagged with the channel number.
				requestID = checkTransactionWaitingForFrame(accessPoint, configFrame, vertx);

				TransactionSubsystemDynamicResponseCommandDTO commandDTO = new TransactionSubsystemDynamicResponseCommandDTO(
						accessPoint.getID(), device.getID(), TransactionSubsystemCommandType.DYNAMIC_TRANSACTION_COMMAND_RESPONSE,
						callerID, requestID, configFrame.getChannelNumber(), rawFrameData);
				vertx.eventBus().send("transaction.subsystem", commandDTO.toJson());
				break;

			case HMIP_APP_ANSWER:
				AnswerFrame answerFrame = (AnswerFrame) frame;
				// The answer handler does all of its own work (finishing, notifying, starting the
				// next task); this case does nothing else with the frame.
				checkTransactionWaitingForFrame(accessPoint, answerFrame, vertx);
				break;

			case HMIP_APP_STATUS:
				StatusFrame statusFrame = (StatusFrame) frame;
				// requestID is still -1 at this point, so status notifications are sent as events
				// even when the frame also carries a piggyback ACK.
				handleStatusFrame(accessPoint, timestamp, device, requestID, statusFrame, vertx, notifyUnchangedStatus, rssiDevice,
						notifyChannelStatusAtomic, notifyChannelStatusTransaction);
				break;

			case HMIP_APP_DIRECT_EXECUTION_COMMAND:
				// Direct execution commands reach the central-command subsystem only when they are
				// addressed to the access point itself, or to an address that isCentralLinkTarget
				// accepts for the sending channel.
				String deTargetAddress = ByteArrayUtils.getHexString(frame.getHeader().getIpDestination());
				if (deTargetAddress.equals(accessPoint.getAddress()) || (isCentralLinkTarget(frame, deTargetAddress, device))) {
					handleCentralDeviceCommand(vertx, accessPoint, device, frame);
				}
				break;

			case HMIP_APP_UNCONDITIONAL_SWITCH_COMMAND:
			case HMIP_APP_CONDITIONAL_SWITCH_COMMAND:
			case HMIP_APP_LEVEL_COMMAND:
				// Command frames first refresh LOW_BAT, UNREACH and RSSI_DEVICE on channel 0;
				// afterwards they may also be forwarded as central-device commands using the same
				// address test as direct execution.
				handleStatusFromCommandFrame(accessPoint, frame, timestamp, vertx, notifyUnchangedStatus, device, requestID, rssiDevice,
						notifyChannelStatusAtomic, notifyChannelStatusTransaction);
				String targetAddress = ByteArrayUtils.getHexString(frame.getHeader().getIpDestination());

				if (targetAddress.equals(accessPoint.getAddress()) || (isCentralLinkTarget(frame, targetAddress, device))) {
					handleCentralDeviceCommand(vertx, accessPoint, device, frame);
				}
				break;

			case HMIP_APP_SERVICE:
				ServiceFrame serviceFrame = (ServiceFrame) frame;
				handleServiceFrame(accessPoint, timestamp, device, requestID, serviceFrame, vertx);
				break;

			case HMIP_APP_TIME_INFO:
				TimeInfoFrame timeInfoFrame = (TimeInfoFrame) frame;

				// Standard Time Request -> Respond by current Time
				if ((timeInfoFrame.getTimeInfoType() == 1)
						&& timeInfoFrame.getRequestData() != null) {
					TimeMasterRequestData requestData = timeInfoFrame.getRequestData();

					// The reply uses the access point's application sequence number rather than
					// the request's, carries the dataPending flag, and passes on the local time
					// taken from the request data.
					TimeInfoFrame responseTimeInfoFrame = HomeMaticIPFrameFactory.createCurrentTimeFrame(new byte[3],
							header.getIpSource(), dataPending, accessPoint.getApplicationSequenceNumber(),
							requestData.getCurrentLocalTime());

					ArrayList<Object> tasks = new ArrayList<Object>();
					// The device's listener mode is used here, unlike the permanent-listener mode
					// used for the plain ACK.
					tasks.add(new SendFrameCommand(responseTimeInfoFrame, device.getListenerMode(), false));

					Transaction appACKTransaction = new Transaction(tasks, TransactionPriority.AS_SOON_AS_POSSIBLE,
							"event");

					if (accessPoint.getTransactionManager().addTransaction(appACKTransaction)) {
						startNextTask(accessPoint, vertx);
					}
				}

				else if ((timeInfoFrame.getTimeInfoType() == 1)
						&& timeInfoFrame.getRequestData() == null) {
					// A type-1 time request without request data is only logged. Time info frames
					// of any other type are ignored.
					logger.debug("No TimeZone information is given in the request");
				}
				break;

			case HMIP_APP_OTAU_UPDATE_STATUS:
				OTAUFrame otauFrame = (OTAUFrame) frame;
				callerID = accessPoint.getTransactionManager().getCurrentTransactionCallerID();
				// A result of -1 means the OTAU frame did not answer the current task. It is then
				// published unsolicited on firmware.update.notification. Matched frames are
				// published inside the helper.
				requestID = checkTransactionWaitingForFrame(accessPoint, otauFrame, rawFrameData, device, vertx);

				if (requestID == -1) {
					OTAUOTAUFrameEventDTO response = new OTAUOTAUFrameEventDTO(accessPoint.getID(), device.getID(), "event",
							requestID, rawFrameData);
					vertx.eventBus().publish("firmware.update.notification", response.toJson());
				}
				break;

			default:
				break;
		}

		// Status frames get their UNREACH and RSSI handling in handleStatusFrame, and command
		// frames get theirs in handleStatusFromCommandFrame. Every other frame type is handled in
		// this block, and only this block and handleStatusFrame update the last cyclic-info
		// timestamp.
		if (frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_STATUS
				&& frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_UNCONDITIONAL_SWITCH_COMMAND
				&& frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_CONDITIONAL_SWITCH_COMMAND
				&& frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_LEVEL_COMMAND) {
			device.setLastCyclicInfoTelegramTimestamp(timestamp);

			int channelIndex = 0;
			// Only channel 0 is touched. A device without a channel 0 skips the UNREACH and RSSI
			// refresh entirely.
			channel = device.getChannel(channelIndex);

			if (channel != null) {
				HashMap<String, Object> changesStatusValues = new HashMap<String, Object>();

				StateParameter stateParameter = channel.getStateParameter("UNREACH");

				if (stateParameter != null) {

					// The old value is read before it is overwritten so that the change test below
					// compares against the previous state.
					IParameterValue value = channel.getParameterValue("UNREACH");

					channel.setParameterValue("UNREACH", timestamp, Boolean.FALSE);

					// A change is reported when it is forced, when no value was ever stored, or
					// when the stored value was not FALSE. For example, a stored TRUE turns into
					// FALSE and is reported, while a stored FALSE is written again silently.
					if (notifyUnchangedStatus || (value == null) || !(value.getValue().equals(false))) {
						changesStatusValues.put("UNREACH", Boolean.FALSE);
					}
				}

				StateParameter rssiParameter = channel.getStateParameter("RSSI_DEVICE");

				if (rssiParameter != null) {

					IParameterValue value = channel.getParameterValue("RSSI_DEVICE");

					channel.setParameterValue("RSSI_DEVICE", timestamp, rssiDevice);

					// The new RSSI is compared by equals against the stored Integer, so a repeated
					// RSSI of the same value produces no entry unless notifyUnchangedStatus is
					// set.
					if (notifyUnchangedStatus || (value == null) || !(value.getValue().equals(rssiDevice))) {
						changesStatusValues.put("RSSI_DEVICE", rssiDevice);
					}
				}

				// Both notification styles are built from the same map and can both be published
				// for one frame when both flags are set.
				if (changesStatusValues.size() > 0 && notifyChannelStatusAtomic) {
					DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(accessPoint.getID(),
							device.getID(), channelIndex, "event", requestID,
							BackendNotificationType.RECEIVED_STATUS_DATA, changesStatusValues);
					vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
				}

				if (changesStatusValues.size() > 0 && notifyChannelStatusTransaction) {
					DeviceChannelsValuesNotificationDTO notification = new DeviceChannelsValuesNotificationDTO(accessPoint.getID(),
							device.getID(), channelIndex, "event", requestID,
							BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION, changesStatusValues);
					vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
				}
			}
		}

		// Answers and configuration responses are excluded because they belong to a transaction
		// that is already running. Every other frame from a device with queued data can start
		// delivery of that data.
		if (dataPending && (frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_ANSWER)
				&& (frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_RESPONSE_CONFIGURATION_DATA)
				&& (frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_RESPONSE_LINK_PARTNER_LIST)) {
			// Delivery is triggered only if the device asked for an application response (which
			// suggests it is listening for it) or is already marked reachable. Otherwise the
			// queued data waits for a later frame.
			if (((ApplicationHeader) frame.getHeader()).isApplicationResponseRequested() || device.isReachable()) {
				ITransactionSubsystemCommandDTO commandDTO = new TransactionSubsystemBaseCommandDTO(accessPoint.getID(), device.getID(),
						TransactionSubsystemCommandType.PENDING_DATA_COMMAND_START);
				vertx.eventBus().send("transaction.subsystem", commandDTO.toJson());
			}
		}
	}

	/**
	 * Returns true only for destination addresses whose hex form starts with "F" or "E", and only
	 * if the channel named in the frame has at least one link partner flagged as a central-device
	 * link. Any other address, a missing channel or an empty partner list yields false.
	 */
	private static boolean isCentralLinkTarget(IHomeMaticIPFrame frame, String targetAddress, IDevice device) {
		// this mechanism determines if the received command is for the central
		// device only. Or might also be directed to a peer device.
		if (targetAddress.startsWith("F") || targetAddress.startsWith("E")) {
			int channelIndex = 0;
			if (frame.getFrameType() == HomeMaticIPFrameType.HMIP_APP_DIRECT_EXECUTION_COMMAND) {
				// Direct execution frames carry their own channel number. Every other frame type
				// passed in is read through the UnconditionalSwitchCommandFrame view.
				channelIndex = ((DirectExecutionCommandFrame) frame).getChannelNumber();
			}
			else {
				channelIndex = ((UnconditionalSwitchCommandFrame) frame).getChannelNumber();
			}
			IChannel channel = device.getChannel(channelIndex);
			if (channel != null) {
				for (LinkPartner linkPartner : channel.getLinkPartners()) {
					if (linkPartner.isCentralDeviceLink()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Pairs an answer with the current task: the task must be a SendFrameCommand with application
	 * content and the same application sequence number. ACK and ACK_DEPRECATED_WITH_STATUS_INFO
	 * count as success, while the listed NAKs and any other answer type count as failure. Frames
	 * that do not match leave the transaction untouched.
	 */
	private static void checkTransactionWaitingForFrame(ShareableHMIPAccessPoint accessPoint, AnswerFrame answerFrame, Vertx vertx) {
		TransactionManager transactionManager = accessPoint.getTransactionManager();
		Object lastTask = transactionManager.getCurrentTask();
		if (lastTask instanceof SendFrameCommand) {
			SendFrameCommand sendFrameTask = (SendFrameCommand) lastTask;
			if (sendFrameTask.getFrame().getHeader().getFrameContentType() == FrameContentType.HM_IP_APPLICATION) {
				ApplicationHeader requestHeader = (ApplicationHeader) sendFrameTask.getFrame().getHeader();
				ApplicationHeader responseHeader = (ApplicationHeader) answerFrame.getHeader();
				// The sequence numbers are compared as raw bytes. A stale answer with an older
				// sequence number falls through and is ignored.
				if (requestHeader.getApplicationSequencenumber() == responseHeader.getApplicationSequencenumber()) {
					boolean successfull = false;

					switch (answerFrame.getAnswerType()) {
						case ACK:

						case ACK_DEPRECATED_WITH_STATUS_INFO:
							successfull = true;
							break;

						case NAK:
						case NAK_BUSY:
						case NAK_INVALID_CHANNEL:
						case NAK_OUT_OF_MEMORY:
						case NAK_PEER_UNKNOWN:
							successfull = false;
							break;

						default:
							break;
					}

					// The outcome is applied only when the coprocessor has already confirmed
					// sending the request; otherwise it is parked on the command.
					boolean finishTask = true;

					Object currentTask = transactionManager.getCurrentTask();
					if (currentTask instanceof SendFrameCommand) {
						SendFrameCommand sendFrameCommand = (SendFrameCommand) currentTask;
						// If the coprocessor has not yet confirmed the send, the result is stored
						// with setApplicationReceived, and the timer and transaction are left as
						// they are.
						if (!sendFrameCommand.isCoproSendSucessfull()) {
							logger.trace("AP: {} isCoproSendSuccessful==false, wait for copro communication; transactionID: {}",
									accessPoint.getID(), transactionManager.getCurrentTransactionID());
							finishTask = false;
							sendFrameCommand.setApplicationReceived(successfull);
						}
					}

					if (finishTask) {
						// The timeout timer is cancelled before the transaction state changes, so
						// that no timeout fires for a task that has already been answered.
						vertx.cancelTimer(transactionManager.getTimerID());
						if (successfull) {
							// A successful answer ends the transaction and publishes RESPONSE_ACK
							// only when taskFinishedSuccessfully returns true. Otherwise the
							// transaction stays open and only the next-task start below applies.
							if (transactionManager.taskFinishedSuccessfully()) {
								// The caller ID must be read before finishTransaction, which
								// returns the finished request ID and leaves the manager without
								// that transaction.
								String callerID = transactionManager.getCurrentTransactionCallerID();
								int requestID = transactionManager.finishTransaction();

								transactionEnded(vertx, accessPoint, callerID, requestID, BackendNotificationType.RESPONSE_ACK);
							}
						} else {
							if (logger.isDebugEnabled()) {
								logger.debug("AP: {} checkTransactionWaitingForFrame1 abort transaction: AnswerType: {}",
										accessPoint.getID(), answerFrame.getAnswerType());
							}
							// Any non-success answer finishes the whole transaction without asking
							// taskFinishedSuccessfully, and RESPONSE_NAK goes to the original
							// caller.
							String callerID = transactionManager.getCurrentTransactionCallerID();
							int requestID = transactionManager.finishTransaction();

							transactionEnded(vertx, accessPoint, callerID, requestID, BackendNotificationType.RESPONSE_NAK);
						}

						// Asks the RF worker to continue whenever work remains, both after success
						// and after failure.
						if (!transactionManager.isIdle()) {
							startNextTask(accessPoint, vertx);
						}

					}
				}
			}
		}
	}

	/**
	 * Only checks for a match and changes nothing. It requires the status frame's piggyback-ACK
	 * flag, an application-content SendFrameCommand as the current task, and equal sequence
	 * numbers. handleStatusFrame does the finishing.
	 */
	private static boolean checkTransactionWaitingForFrame(ShareableHMIPAccessPoint accessPoint, StatusFrame statusFrame, Vertx vertx) {
		TransactionManager transactionManager = accessPoint.getTransactionManager();
		Object lastTask = transactionManager.getCurrentTask();
		if (lastTask != null && lastTask instanceof SendFrameCommand) {
			if (statusFrame.isPiggybackAppACK()) {
				SendFrameCommand sendFrameTask = (SendFrameCommand) lastTask;
				if (sendFrameTask.getFrame().getHeader().getFrameContentType() == FrameContentType.HM_IP_APPLICATION) {
					ApplicationHeader requestHeader = (ApplicationHeader) sendFrameTask.getFrame().getHeader();
					ApplicationHeader responseHeader = (ApplicationHeader) statusFrame.getHeader();
					if (requestHeader.getApplicationSequencenumber() == responseHeader.getApplicationSequencenumber()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Request and response types must pair: a configuration-data request with a configuration-data
	 * response, or a link-partner-list request with a link-partner-list response. Any other
	 * pairing or a sequence mismatch returns -1.
	 */
	private static int checkTransactionWaitingForFrame(ShareableHMIPAccessPoint accessPoint, ConfigurationFrame configFrame, Vertx vertx) {
		int requestID = -1;
		TransactionManager transactionManager = accessPoint.getTransactionManager();
		Object lastTask = transactionManager.getCurrentTask();
		if (lastTask instanceof SendFrameCommand) {
			SendFrameCommand sendFrameTask = (SendFrameCommand) lastTask;
			if (sendFrameTask.getFrame().getHeader().getFrameContentType() == FrameContentType.HM_IP_APPLICATION) {
				if ((sendFrameTask.getFrame().getFrameType() == HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_CONFIGURATION_DATA_REQUEST &&
								configFrame.getFrameType() == HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_RESPONSE_CONFIGURATION_DATA) ||
						(sendFrameTask.getFrame().getFrameType() == HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_REQUEST_LINK_PARTNER_LIST &&
								configFrame.getFrameType() == HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_RESPONSE_LINK_PARTNER_LIST)) {


					ApplicationHeader requestHeader = (ApplicationHeader) sendFrameTask.getFrame().getHeader();
					ApplicationHeader responseHeader = (ApplicationHeader) configFrame.getHeader();
					if (requestHeader.getApplicationSequencenumber() == responseHeader.getApplicationSequencenumber()) {
						// When the task completes the transaction, the timer is cancelled and the
						// finished request ID is returned. Otherwise the current request ID is
						// returned, and the timer is not cancelled on this path.
						if (transactionManager.taskFinishedSuccessfully()) {
							vertx.cancelTimer(transactionManager.getTimerID());
							requestID = transactionManager.finishTransaction();
						} else {
							requestID = transactionManager.getCurrentTransactionRequestID();
						}

						// Runs after both outcomes so the queue keeps moving, for example to send
						// the next configuration request of a multi-step transaction.
						if (!transactionManager.isIdle()) {
							startNextTask(accessPoint, vertx);
						}
					}
				}
			}
		}
		return requestID;
	}

	/**
	 * Matches an OTAU update-status frame to the current application SendFrameCommand by sequence
	 * number and returns the request ID, or -1 when there is no match. Answers to UPDATE_DO change
	 * the device's update state; answers to other OTAU requests are forwarded raw to
	 * firmware.update.notification.
	 */
	private static int checkTransactionWaitingForFrame(ShareableHMIPAccessPoint accessPoint, OTAUFrame otauFrame, byte[] rawFrameDate,
			IDevice device, Vertx vertx) throws InvalidParameterLengthException {
		int requestID = -1;
		TransactionManager transactionManager = accessPoint.getTransactionManager();
		Object lastTask = transactionManager.getCurrentTask();
		if (lastTask instanceof SendFrameCommand) {
			SendFrameCommand sendFrameTask = (SendFrameCommand) lastTask;
			if (sendFrameTask.getFrame().getHeader().getFrameContentType() == FrameContentType.HM_IP_APPLICATION
					&& otauFrame.getFrameType() == HomeMaticIPFrameType.HMIP_APP_OTAU_UPDATE_STATUS) {
				ApplicationHeader requestHeader = (ApplicationHeader) sendFrameTask.getFrame().getHeader();
				ApplicationHeader responseHeader = (ApplicationHeader) otauFrame.getHeader();
				if (requestHeader.getApplicationSequencenumber() == responseHeader.getApplicationSequencenumber()) {
					// Captured before finishTransaction so the notifications and the follow-up
					// check command below can still name the caller.
					String callerID = transactionManager.getCurrentTransactionCallerID();
					if (transactionManager.taskFinishedSuccessfully()) {
						vertx.cancelTimer(transactionManager.getTimerID());
						requestID = transactionManager.finishTransaction();

						// Only an answer to UPDATE_DO changes the device's update state. Answers
						// to any other OTAU frame type are handed raw to the firmware-update side,
						// together with the caller and request ID.
						if (otauFrame.getAnswer().getAnswerToFrameType() == OTAUFrameType.UPDATE_DO) {
							BackendNotificationType notificationType;
							AccessPointNotificationDTO notification;

							switch (otauFrame.getAnswer().getStatusType()) {

								// An accepted UPDATE_DO moves the device to PERFORMING_UPDATE,
								// announces the new state, persists it and reports RESPONSE_ACK.
								// The cast assumes the device is an HMIPDevice.
								case ACK:
									notificationType = BackendNotificationType.RESPONSE_ACK;

									((HMIPDevice) device).setUpdateState(HMIPDeviceFirmwareUpdateState.PERFORMING_UPDATE);

									vertx.eventBus().publish("backend.notification.hmip",
											new DeviceUpdateStateNotificationDTO(accessPoint.getID(), device.getID(),
													"event", -1,
													BackendNotificationType.DEVICE_UPDATE_STATE_CHANGED,
													device.getUpdateState().name()).toJson());
									startSaveDevice(device, vertx);

									break;

								// A refused UPDATE_DO resets the state to UP_TO_DATE, announces
								// and persists that state, and then asks the firmware-update
								// subsystem to check this single device again.
								case NAK:
								case NAK_BAD_SIGNATURE:
									logger.debug("AP {}: Device {} does not accept UPDATE DO, reset firmwareupdate state",
											accessPoint.getID(), device.getID());
									((HMIPDevice) device).setUpdateState(HMIPDeviceFirmwareUpdateState.UP_TO_DATE);

									vertx.eventBus().publish("backend.notification.hmip",
											new DeviceUpdateStateNotificationDTO(accessPoint.getID(), device.getID(),
													"event", -1,
													BackendNotificationType.DEVICE_UPDATE_STATE_CHANGED,
													device.getUpdateState().name()).toJson());
									startSaveDevice(device, vertx);

									OTAUGenericDeviceCommandDTO command = new OTAUGenericDeviceCommandDTO(callerID, requestID,
											OTAUCommandType.FIRMWARE_UPDATE_COMMAND_CHECK_SINGLE_DEVICE, accessPoint.getID(),
											device.getID());
									vertx.eventBus().send("firmware.update.subsystem.command", command.toJson());
									notificationType = BackendNotificationType.RESPONSE_NAK;
									break;

								// Any other status is reported as RESPONSE_NAK without changing
								// the update state.
								default:
									notificationType = BackendNotificationType.RESPONSE_NAK;
									break;
							}

							// Sent for every UPDATE_DO answer, after any state notification, so
							// the caller always gets a final ACK or NAK.
							notification = new AccessPointNotificationDTO(accessPoint.getID(), callerID, requestID, notificationType);
							vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
						} else {
							OTAUTransactionResponseMessageDTO response = new OTAUTransactionResponseMessageDTO(accessPoint.getID(),
									device.getID(), callerID, requestID, rawFrameDate);
							vertx.eventBus().publish("firmware.update.notification", response.toJson());
						}
					} else {
						// The transaction is not finished yet, so only the running request ID is
						// returned and nothing is published.
						requestID = transactionManager.getCurrentTransactionRequestID();
					}

					if (!transactionManager.isIdle()) {
						startNextTask(accessPoint, vertx);
					}
				}
			}
		}
		return requestID;
	}

	/**
	 * Works in three phases. First it refreshes channel-0 housekeeping values. Next it completes a
	 * transaction if the frame carries a matching piggyback ACK. Finally it decodes each
	 * StatusData entry into named parameters through tryConvertParameter. Atomic changes are
	 * buffered per channel in changesStatusValues and flushed whenever the channel index changes.
	 * Transaction-style changes for all channels collect in nonAtomicNotification, which is
	 * published once at the end.
	 */
	private static void handleStatusFrame(ShareableHMIPAccessPoint accessPoint, long timestamp, IDevice device, int requestID,
			StatusFrame statusFrame, Vertx vertx, boolean notifyUnchangedStatus, Integer rssiDevice, boolean notifyChannelStatusAtomic,
			boolean notifyChannelStatusTransaction) {
		// Collects values for all channels of this frame under one message. It is filled only when
		// notifyChannelStatusTransaction is set.
		DeviceChannelsValuesNotificationDTO nonAtomicNotification = new DeviceChannelsValuesNotificationDTO(accessPoint.getID(),
				device.getID(), "event", requestID, BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION);


		HashMap<String, Object> changesStatusValues = new HashMap<String, Object>();
		// Starts at 0, so the housekeeping values buffered for channel 0 are flushed together with
		// channel-0 status data, or at the first switch to another channel.
		byte channelIndex = 0;
		// Status frames update the cyclic timestamp here, because the generic block in
		// handleApplicationFrame skips status frames.
		device.setLastCyclicInfoTelegramTimestamp(timestamp);

		IChannel channel;

		IChannel channel0 = device.getChannel(channelIndex);

		if (channel0 != null) {
			StateParameter stateParameter = channel0.getStateParameter("UNREACH");

			if (stateParameter != null) {

				IParameterValue value = channel0.getParameterValue("UNREACH");

				channel0.setParameterValue("UNREACH", timestamp, Boolean.FALSE);

				if (notifyUnchangedStatus || (value == null) || !(value.getValue().equals(false))) {
					// Reaching this branch means the device came back from an unreachable or
					// unknown state. The parameter is then set to true, so every later value in
					// this frame is reported even if unchanged, giving listeners a full refresh.
					notifyUnchangedStatus = true;

					if (notifyChannelStatusAtomic) {
						changesStatusValues.put("UNREACH", Boolean.FALSE);
					}

					if (notifyChannelStatusTransaction) {
						nonAtomicNotification.putDeviceParameter(channelIndex, "UNREACH", Boolean.FALSE);
					}
				}
			}

			stateParameter = channel0.getStateParameter("LOW_BAT");

			if (stateParameter != null) {
				IParameterValue value = channel0.getParameterValue("LOW_BAT");
				channel0.setParameterValue("LOW_BAT", timestamp, statusFrame.isLowBat());

				// LOW_BAT and DUTY_CYCLE come from the frame's header flags rather than its status
				// data, so they are refreshed on every status frame.
				if (notifyUnchangedStatus || (value == null) || !(value.getValue().equals(statusFrame.isLowBat()))) {
					if (notifyChannelStatusAtomic) {
						changesStatusValues.put("LOW_BAT", statusFrame.isLowBat());
					}

					if (notifyChannelStatusTransaction) {
						nonAtomicNotification.putDeviceParameter(channelIndex, "LOW_BAT", statusFrame.isLowBat());
					}
				}
			}

			stateParameter = channel0.getStateParameter("DUTY_CYCLE");

			if (stateParameter != null) {
				IParameterValue value = channel0.getParameterValue("DUTY_CYCLE");
				channel0.setParameterValue("DUTY_CYCLE", timestamp, statusFrame.isDutyCycle());

				if (notifyUnchangedStatus || (value == null) || !(value.getValue().equals(statusFrame.isDutyCycle()))) {
					if (notifyChannelStatusAtomic) {
						changesStatusValues.put("DUTY_CYCLE", statusFrame.isDutyCycle());
					}

					if (notifyChannelStatusTransaction) {
						nonAtomicNotification.putDeviceParameter(channelIndex, "DUTY_CYCLE", statusFrame.isDutyCycle());
					}
				}
			}

			stateParameter = channel0.getStateParameter("RSSI_PEER");

			// A raw RSSI byte of 0x80 is not stored at all, so the previous RSSI_PEER value stays
			// in place.
			if ((stateParameter != null) && ((statusFrame.getRssiValue() & 0xFF) != 0x80)) {
				// make value visible for user > 0
				int rssiAsInt = (int) statusFrame.getRssiValue() * -1;
				// The sign is flipped so the stored value is positive: a raw byte of 0xB5 is -75
				// as a signed byte and is stored as 75.
				IParameterValue value = channel0.getParameterValue("RSSI_PEER");
				channel0.setParameterValue("RSSI_PEER", timestamp, rssiAsInt);

				if (notifyUnchangedStatus || (value == null) || !(value.getValue().equals(rssiAsInt))) {
					if (notifyChannelStatusAtomic) {
						changesStatusValues.put("RSSI_PEER", Integer.valueOf(rssiAsInt));
					}

					if (notifyChannelStatusTransaction) {
						nonAtomicNotification.putDeviceParameter(channelIndex, "RSSI_PEER", Integer.valueOf(rssiAsInt));
					}
				}
			}

			stateParameter = channel0.getStateParameter("RSSI_DEVICE");

			if (stateParameter != null) {
				IParameterValue value = channel0.getParameterValue("RSSI_DEVICE");
				channel0.setParameterValue("RSSI_DEVICE", timestamp, rssiDevice);

				if (notifyUnchangedStatus || (value == null) || !(value.getValue().equals(rssiDevice))) {
					if (notifyChannelStatusAtomic) {
						changesStatusValues.put("RSSI_DEVICE", rssiDevice);
					}

					if (notifyChannelStatusTransaction) {
						nonAtomicNotification.putDeviceParameter(channelIndex, "RSSI_DEVICE", rssiDevice);
					}
				}
			}


		}

		// The piggyback ACK is handled like a positive answer frame. There is no NAK path, and the
		// coprocessor check applies in the same way.
		if (checkTransactionWaitingForFrame(accessPoint, statusFrame, vertx)) {
			TransactionManager transactionManager = accessPoint.getTransactionManager();

			boolean finishTask = true;
			Object currentTask = transactionManager.getCurrentTask();
			if (currentTask instanceof SendFrameCommand) {
				SendFrameCommand sendFrameCommand = (SendFrameCommand) currentTask;
				if (!sendFrameCommand.isCoproSendSucessfull()) {
					logger.trace("AP: {} isCoproSendSuccessful==false, wait for copro communication; transactionID: {}", accessPoint.getID(),
							transactionManager.getCurrentTransactionID());
					finishTask = false;
					// The positive result is parked on the command until the coprocessor confirms
					// the send; the transaction stays open.
					sendFrameCommand.setApplicationReceived(true);
				}
			}

			if (finishTask) {
				vertx.cancelTimer(transactionManager.getTimerID());
				logger.trace("AP: {}; finishTransaction: {}", accessPoint.getID(), transactionManager.getCurrentTransactionID());

				// When the task does not complete the transaction, no RESPONSE_ACK is published,
				// but the worker is still started below if work remains.
				if (transactionManager.taskFinishedSuccessfully()) {
					String callerID = transactionManager.getCurrentTransactionCallerID();
					int ackRequestID = transactionManager.finishTransaction();

					transactionEnded(vertx, accessPoint, callerID, ackRequestID, BackendNotificationType.RESPONSE_ACK);
				}

				if (!transactionManager.isIdle()) {
					startNextTask(accessPoint, vertx);
				}

			}
		}

		// channelIndex is still 0 here, so the loop starts on channel 0 and carries its buffered
		// housekeeping values forward.
		channel = device.getChannel(channelIndex);

		// Tracks repeated status types on the same channel. ILLUMINATION uses this to treat the
		// second consecutive entry (occurrence 1) as CURRENT_ILLUMINATION.
		StatusDataType statusDataType = null;
		int statusDataTypeOccurence = 0;

		for (StatusData statusData : statusFrame.getStatusData()) {

			// A new channel flushes the atomic buffer under the previous channel index before
			// switching. A missing current channel also enters this block, so entries for a
			// missing channel 0 still get a lookup.
			if (statusData.getChannelIndex() != channelIndex || channel == null) {
				statusDataType = null;

				if (changesStatusValues.size() > 0) {
					DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(accessPoint.getID(),
							device.getID(), channelIndex, "event", requestID,
							BackendNotificationType.RECEIVED_STATUS_DATA, changesStatusValues);
					vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
					changesStatusValues.clear();
				}

				channelIndex = statusData.getChannelIndex();
				channel = device.getChannel(channelIndex);

				// Entries for unknown channels are skipped. Because channel stays null, the next
				// entry enters the switch block again, even if it has the same index.
				if (channel == null) {
					logger.warn("AP {}: Device {} send {} status for invalid channel with index {}", accessPoint.getID(), device.getID(),
							statusData.getType(), channelIndex);
					continue;
				}
			}

			// For example, two ILLUMINATION entries in a row on one channel get occurrences 0 and
			// 1. A different type, or a channel switch (which nulls statusDataType), resets the
			// count to 0.
			if (statusData.getType().equals(statusDataType)) {
				statusDataTypeOccurence++;
			}
			else {
				statusDataType = statusData.getType();
				statusDataTypeOccurence = 0;
			}

			byte[] valueData = statusData.getValueData();
			// A one-byte scratch buffer that most cases refill before each conversion. Cases
			// needing other sizes assign new arrays to partData, which then stay in use for later
			// entries of this frame.
			byte[] partData = new byte[1];

			switch (statusData.getType()) {

				case TEMPERATURE:

					// The two raw bytes 0x80 0x00 store null for ACTUAL_TEMPERATURE without a
					// notification. Any other value passes the whole value array to the converter.
					if (((valueData[0] & 0xFF) == 0x80) && (valueData[1] & 0xFF) == 0) {
						tryConvertParameter(timestamp, changesStatusValues, channel, "ACTUAL_TEMPERATURE", null, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					}
					else {
						tryConvertParameter(timestamp, changesStatusValues, channel, "ACTUAL_TEMPERATURE", valueData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					}

					break;

				case TEMPERATURE_HUMIDITY:
					// The first two bytes are copied out for temperature, with the same 0x80 0x00
					// null rule. The third byte is humidity, and 0xFF there stores null.
					byte[] temperatureValue = new byte[2];
					temperatureValue[0] = valueData[0];
					temperatureValue[1] = valueData[1];

					if (((temperatureValue[0] & 0xFF) == 0x80) && (temperatureValue[1] & 0xFF) == 0) {
						tryConvertParameter(timestamp, changesStatusValues, channel, "ACTUAL_TEMPERATURE", null, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					}
					else {
						tryConvertParameter(timestamp, changesStatusValues, channel, "ACTUAL_TEMPERATURE", temperatureValue,
								notifyUnchangedStatus, channelIndex, notifyChannelStatusAtomic, nonAtomicNotification,
								notifyChannelStatusTransaction);
					}

					partData[0] = valueData[2];

					if ((partData[0] & 0xFF) == 0xFF) {
						tryConvertParameter(timestamp, changesStatusValues, channel, "HUMIDITY", null, notifyUnchangedStatus, channelIndex,
								notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					}
					else {
						tryConvertParameter(timestamp, changesStatusValues, channel, "HUMIDITY", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					}
					break;

				case LEVEL:
					partData[0] = valueData[0];

					// A level byte of 0xFF clears LEVEL and STATE. MOTION is written only from
					// valid bytes, so its previous value stays in place.
					if ((partData[0] & 0xFF) == 0xFF) {
						tryConvertParameter(timestamp, changesStatusValues, channel, "LEVEL", null, notifyUnchangedStatus, channelIndex,
								notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						tryConvertParameter(timestamp, changesStatusValues, channel, "STATE", null, notifyUnchangedStatus, channelIndex,
								notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					}
					else {
						tryConvertParameter(timestamp, changesStatusValues, channel, "LEVEL", partData, notifyUnchangedStatus, channelIndex,
								notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						tryConvertParameter(timestamp, changesStatusValues, channel, "STATE", partData, notifyUnchangedStatus, channelIndex,
								notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						tryConvertParameter(timestamp, changesStatusValues, channel, "MOTION", partData, notifyUnchangedStatus, channelIndex,
								notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					}

					break;

				case OPERATING_VOLTAGE:
					partData[0] = valueData[0];

					if ((partData[0] & 0xFF) == 0xFF) {
						tryConvertParameter(timestamp, changesStatusValues, channel, "OPERATING_VOLTAGE", null, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					}
					else {
						tryConvertParameter(timestamp, changesStatusValues, channel, "OPERATING_VOLTAGE", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					}

					break;

				case HEATING_CONTROLLER_STATE:
					// Byte 0 holds the set point in its low six bits and the mode in its top two
					// bits. Byte 1 holds the profile in bits 7-5, the switch-point flag in bit 4,
					// the quick-veto flag in bit 3, and the top of an 11-bit timer in bits 2-0;
					// byte 2 holds the low eight timer bits.
					partData[0] = (byte) (valueData[0] & 0x3F);

					// If the same frame also carries a PERIOD entry, the set point is written only
					// as PARTY_SET_POINT_TEMPERATURE.
					if (containsStatusType(statusFrame, StatusDataType.PERIOD)) {
						tryConvertParameter(timestamp, changesStatusValues, channel, "PARTY_SET_POINT_TEMPERATURE", partData,
								notifyUnchangedStatus, channelIndex, notifyChannelStatusAtomic, nonAtomicNotification,
								notifyChannelStatusTransaction);
					}
					else {
						tryConvertParameter(timestamp, changesStatusValues, channel, "SET_POINT_TEMPERATURE", partData,
								notifyUnchangedStatus, channelIndex, notifyChannelStatusAtomic, nonAtomicNotification,
								notifyChannelStatusTransaction);

						// The arithmetic shift sign-extends, but the 0x3 mask leaves two bits. For
						// byte 0x8A (-118), -118 >> 6 is -2, and -2 & 3 is 2, so mode 2 also
						// updates the party set point.
						if (((valueData[0] >> 6) & (0x3)) == 2) {
							tryConvertParameter(timestamp, changesStatusValues, channel, "PARTY_SET_POINT_TEMPERATURE", partData,
									notifyUnchangedStatus, channelIndex, notifyChannelStatusAtomic, nonAtomicNotification,
									notifyChannelStatusTransaction);
						}
					}

					partData[0] = (byte) ((valueData[0] >> 6) & (0x3));
					tryConvertParameter(timestamp, changesStatusValues, channel, "SET_POINT_MODE", partData, notifyUnchangedStatus,
							channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

					partData[0] = (byte) ((valueData[1] >> 5) & (0x7));
					tryConvertParameter(timestamp, changesStatusValues, channel, "ACTIVE_PROFILE", partData, notifyUnchangedStatus,
							channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

					partData[0] = (byte) ((valueData[1] >> 4) & (0x1));
					tryConvertParameter(timestamp, changesStatusValues, channel, "SWITCH_POINT_OCCURED", partData, notifyUnchangedStatus,
							channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

					boolean isQuickVeto = ((valueData[1] & 0x8) != 0);
					// A two-byte array replaces the scratch buffer. For byte 1 = 0x0B and byte 2 =
					// 0x20, the quick-veto bit is set and the timer bytes are [0x03, 0x20].
					partData = new byte[2];
					partData[0] = (byte) (valueData[1] & 0x7);
					partData[1] = valueData[2];

					if (isQuickVeto) {
						tryConvertParameter(timestamp, changesStatusValues, channel, "QUICK_VETO_TIME", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						// While quick veto is active, BOOST_TIME is written as zero so a previous
						// boost timer does not linger.
						tryConvertParameter(timestamp, changesStatusValues, channel, "BOOST_TIME", new byte[2], notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					}
					else {
						tryConvertParameter(timestamp, changesStatusValues, channel, "BOOST_TIME", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

						// active boost or QuickVeto is "00" -> quickveto is not active
						// (no quickveto time but no timer is active)
						if ((partData[0] == 0x00) && (partData[1] == 0x00)) {
							tryConvertParameter(timestamp, changesStatusValues, channel, "QUICK_VETO_TIME", partData, notifyUnchangedStatus,
									channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						}
					}

					break;

				case VALVE_STATE:

					// One byte of flags: bit 7 frost protection, bit 6 party mode, bit 5 window
					// state, bit 4 boost mode, and the low nibble the valve state.
					partData[0] = (byte) ((valueData[0] >> 7) & 0x1);
					tryConvertParameter(timestamp, changesStatusValues, channel, "FROST_PROTECTION", partData, notifyUnchangedStatus,
							channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

					partData[0] = (byte) ((valueData[0] >> 6) & 0x1);
					tryConvertParameter(timestamp, changesStatusValues, channel, "PARTY_MODE", partData, notifyUnchangedStatus,
							channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

					partData[0] = (byte) ((valueData[0] >> 5) & 0x1);
					tryConvertParameter(timestamp, changesStatusValues, channel, "WINDOW_STATE", partData, notifyUnchangedStatus,
							channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

					partData[0] = (byte) ((valueData[0] >> 4) & 0x1);
					tryConvertParameter(timestamp, changesStatusValues, channel, "BOOST_MODE", partData, notifyUnchangedStatus, channelIndex,
							notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

					partData[0] = (byte) (valueData[0] & 0xF);
					tryConvertParameter(timestamp, changesStatusValues, channel, "VALVE_STATE", partData, notifyUnchangedStatus,
							channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					break;

				case ERROR_CODE:
					// The same raw bytes go to every error parameter. Which bits each one reads is
					// left to that parameter's type converter, and parameters the channel does not
					// describe are skipped.
					tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_CODE", valueData, notifyUnchangedStatus,
							channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_OVERHEAT", valueData, notifyUnchangedStatus,
							channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_OVERLOAD", valueData, notifyUnchangedStatus,
							channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_UPDATE", valueData, notifyUnchangedStatus,
							channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					tryConvertParameter(timestamp, changesStatusValues, channel, "SABOTAGE", valueData, notifyUnchangedStatus, channelIndex,
							notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					tryConvertParameter(timestamp, changesStatusValues, channel, "SENSOR_ERROR", valueData, notifyUnchangedStatus,
							channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					tryConvertParameter(timestamp, changesStatusValues, channel, "TEMPERATURE_OUT_OF_RANGE", valueData,
							notifyUnchangedStatus, channelIndex, notifyChannelStatusAtomic, nonAtomicNotification,
							notifyChannelStatusTransaction);
					tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_WIND_NORTH", valueData, notifyUnchangedStatus,
							channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_WIND_COMMUNICATION", valueData,
							notifyUnchangedStatus, channelIndex, notifyChannelStatusAtomic, nonAtomicNotification,
							notifyChannelStatusTransaction);
					tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_UNDERVOLTAGE", valueData, notifyUnchangedStatus,
							channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					break;

				case LEVEL_WITH_PROFILE:
					partData[0] = valueData[0];

					// Byte 0 is the level, where 0xFF clears LEVEL and STATE. Byte 1 holds the
					// process bit 7, the activity state in bits 5-4 and the section in the low
					// nibble.
					if ((partData[0] & 0xFF) == 0xFF) {
						tryConvertParameter(timestamp, changesStatusValues, channel, "LEVEL", null, notifyUnchangedStatus, channelIndex,
								notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						tryConvertParameter(timestamp, changesStatusValues, channel, "STATE", null, notifyUnchangedStatus, channelIndex,
								notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					}
					else {
						tryConvertParameter(timestamp, changesStatusValues, channel, "LEVEL", partData, notifyUnchangedStatus, channelIndex,
								notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

						tryConvertParameter(timestamp, changesStatusValues, channel, "STATE", partData, notifyUnchangedStatus, channelIndex,
								notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					}

					partData[0] = (byte) ((valueData[1] >> 7) & 0x1);
					tryConvertParameter(timestamp, changesStatusValues, channel, "PROCESS", partData, notifyUnchangedStatus, channelIndex,
							notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

					partData[0] = (byte) ((valueData[1] >> 4) & 0x3);
					tryConvertParameter(timestamp, changesStatusValues, channel, "ACTIVITY_STATE", partData, notifyUnchangedStatus,
							channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

					partData[0] = (byte) (valueData[1] & 0xF);
					tryConvertParameter(timestamp, changesStatusValues, channel, "SECTION", partData, notifyUnchangedStatus, channelIndex,
							notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					break;

				case BINARY_WITH_PROFILE:
					// Bit 7 is the process flag and the low nibble the section. Bit 6 is turned
					// into a level byte of 0 or 200 (0xC8), which feeds both LEVEL and STATE.
					partData[0] = (byte) ((valueData[0] >> 7) & 0x1);
					tryConvertParameter(timestamp, changesStatusValues, channel, "PROCESS", partData, notifyUnchangedStatus, channelIndex,
							notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

					partData[0] = (byte) (((valueData[0] >> 6) & 0x1) * 200);
					tryConvertParameter(timestamp, changesStatusValues, channel, "LEVEL", partData, notifyUnchangedStatus, channelIndex,
							notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

					tryConvertParameter(timestamp, changesStatusValues, channel, "STATE", partData, notifyUnchangedStatus, channelIndex,
							notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

					partData[0] = (byte) (valueData[0] & 0xF);
					tryConvertParameter(timestamp, changesStatusValues, channel, "SECTION", partData, notifyUnchangedStatus, channelIndex,
							notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					break;

				case ENERGY_METER:
					try {
						// Layout: bit 7 of byte 0 is the counter overflow, and bytes 0-2 with that
						// bit masked are the energy counter. Bytes 3-4 hold a 2-bit exponent and a
						// 14-bit power mantissa, bytes 5-6 the current, then a 12-bit voltage and
						// a 12-bit frequency.
						partData[0] = (byte) ((valueData[0] >> 7) & 0x1);
						tryConvertParameter(timestamp, changesStatusValues, channel, "ENERGY_COUNTER_OVERFLOW", partData,
								notifyUnchangedStatus, channelIndex, notifyChannelStatusAtomic, nonAtomicNotification,
								notifyChannelStatusTransaction);

						partData = ByteArrayUtils.readBytes(valueData, 0, 3);
						partData[0] &= (byte) (0x7F);
						tryConvertParameter(timestamp, changesStatusValues, channel, "ENERGY_COUNTER", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

						// The exponent is taken before the mask strips it. For bytes 3-4 = 0x81
						// 0x2C, the exponent is 2 and the mantissa 0x012C = 300, so POWER is
						// converted from 30000 as a 4-byte integer.
						int exponent = (valueData[3] >> 6) & (0x3);

						partData = ByteArrayUtils.readBytes(valueData, 3, 2);
						partData[0] &= (byte) (0x3F);
						int powerValueAsInt = ByteArrayUtils.readInt(partData, 0, partData.length);

						// A mantissa of 0x3FFF stores null for POWER.
						if (powerValueAsInt == 0x3FFF) {
							tryConvertParameter(timestamp, changesStatusValues, channel, "POWER", null, notifyUnchangedStatus, channelIndex,
									notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						}
						else {
							powerValueAsInt = (int) (powerValueAsInt * Math.pow(10, exponent));
							partData = ByteArrayUtils.getBytes(powerValueAsInt, 4);
							tryConvertParameter(timestamp, changesStatusValues, channel, "POWER", partData, notifyUnchangedStatus, channelIndex,
									notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						}

						partData = ByteArrayUtils.readBytes(valueData, 5, 2);

						// 0xFFFF stores null for CURRENT; any other value passes both raw bytes
						// on.
						if (ByteArrayUtils.readInt(partData, 0, partData.length) == 0xFFFF) {
							tryConvertParameter(timestamp, changesStatusValues, channel, "CURRENT", null, notifyUnchangedStatus, channelIndex,
									notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						}
						else {
							tryConvertParameter(timestamp, changesStatusValues, channel, "CURRENT", partData, notifyUnchangedStatus,
									channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						}

						partData = new byte[2];
						partData[0] = (byte) ((valueData[7] >> 4) & 0xF);
						// The 12 bits that span byte 7 and the high nibble of byte 8 are repacked
						// right-aligned. For byte 7 = 0xE6 and byte 8 = 0x5x, this gives [0x0E,
						// 0x65], read as 0xE65; 0xFFF stores null.
						partData[1] = (byte) ((((valueData[7]) & 0xF) << 4) | ((valueData[8] >> 4) & 0xF));

						if (ByteArrayUtils.readInt(partData, 0, partData.length) == 0xFFF) {
							tryConvertParameter(timestamp, changesStatusValues, channel, "VOLTAGE", null, notifyUnchangedStatus, channelIndex,
									notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						}
						else {
							tryConvertParameter(timestamp, changesStatusValues, channel, "VOLTAGE", partData, notifyUnchangedStatus,
									channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						}

						// The frequency is byte 8's low nibble plus byte 9, a 12-bit value; 0x7FE
						// stores null.
						partData = ByteArrayUtils.readBytes(valueData, 8, 2);
						partData[0] &= (byte) 0x0F;

						if (ByteArrayUtils.readInt(partData, 0, partData.length) == 0x7FE) {
							tryConvertParameter(timestamp, changesStatusValues, channel, "FREQUENCY", null, notifyUnchangedStatus, channelIndex,
									notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						}
						else {
							tryConvertParameter(timestamp, changesStatusValues, channel, "FREQUENCY", partData, notifyUnchangedStatus,
									channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						}
					} catch (InvalidParameterLengthException ex) {
						// A length failure stops the rest of the energy decoding. Parameters
						// converted before the failure keep their new values.
						logger.trace("Invalid energy meter status data length", ex);
					}
					break;

				case BINARY_GROUP:

					// One byte per channel for four consecutive channels, starting at the entry's
					// index: an entry at index 1 covers channels 1-4. The atomic buffer is flushed
					// between channels, and afterwards channelIndex and channel are left on the
					// last group channel.
					for (int i = 0; i < 4; i++) {
						if (changesStatusValues.size() > 0 && i != 0) {
							DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(accessPoint.getID(),
									device.getID(), channelIndex, "event", requestID,
									BackendNotificationType.RECEIVED_STATUS_DATA, changesStatusValues);
							vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
							changesStatusValues.clear();
						}

						channelIndex = (byte) (statusData.getChannelIndex() + i);
						channel = device.getChannel(channelIndex);

						if (channel == null) {
							// Missing group channels are logged at debug level, except for the one
							// device type id checked here, which logs nothing.
							if (device.getDeviceType().getId() != 298) {
								logger.debug("AP {}: Device {} send binary group status for invalid channel with index {}",
										accessPoint.getID(), device.getID(), channelIndex);
							}
						}
						else {
							// Each group byte uses the BINARY_WITH_PROFILE layout: process bit 7,
							// bit 6 turned into level 0 or 200, and the section in the low nibble.
							partData[0] = (byte) ((valueData[i] >> 7) & 0x1);
							tryConvertParameter(timestamp, changesStatusValues, channel, "PROCESS", partData, notifyUnchangedStatus,
									channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

							partData[0] = (byte) (((valueData[i] >> 6) & 0x1) * 200);
							tryConvertParameter(timestamp, changesStatusValues, channel, "LEVEL", partData, notifyUnchangedStatus,
									channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

							tryConvertParameter(timestamp, changesStatusValues, channel, "STATE", partData, notifyUnchangedStatus,
									channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);


							partData[0] = (byte) (valueData[i] & 0xF);
							tryConvertParameter(timestamp, changesStatusValues, channel, "SECTION", partData, notifyUnchangedStatus,
									channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						}
					}
					break;

				case SMOKE_DETECTOR_STATE:
					// Bits 6-4 hold the test result and bits 1-0 the alarm status.
					partData[0] = (byte) ((valueData[0] >> 4) & 0x7);
					tryConvertParameter(timestamp, changesStatusValues, channel, "SMOKE_DETECTOR_TEST_RESULT", partData,
							notifyUnchangedStatus, channelIndex, notifyChannelStatusAtomic, nonAtomicNotification,
							notifyChannelStatusTransaction);

					partData[0] = (byte) (valueData[0] & (0x3));
					tryConvertParameter(timestamp, changesStatusValues, channel, "SMOKE_DETECTOR_ALARM_STATUS", partData,
							notifyUnchangedStatus, channelIndex, notifyChannelStatusAtomic, nonAtomicNotification,
							notifyChannelStatusTransaction);
					break;

				case TIME_OF_OPERATION:
					// The top two bits select the unit and the low 14 bits the count. For bytes
					// 0x40 0x05 the unit is 1 and the count 5, so 300 is stored; unit 0 keeps the
					// count unchanged, and 0x3FFF stores null.
					int unit = (valueData[0] >> 6) & 0x3;
					int value = ((valueData[0] & 0x3F) << 8) | (valueData[1] & 0xff);

					if (value == 0x3FFF) {
						tryConvertParameter(timestamp, changesStatusValues, channel, "TIME_OF_OPERATION", null, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					}
					else {

						switch (unit) {
							case 1:
								value = value * 60;
								break;

							case 2:
								value = value * 3600;
								break;

							case 3:
								value = value * 86400;
								break;

							default:
								break;
						}

						partData = ByteArrayUtils.getBytes(value, 4);
						tryConvertParameter(timestamp, changesStatusValues, channel, "TIME_OF_OPERATION", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					}
					break;

				case BINARY:
					// A fresh one-byte buffer, decoded according to the channel's type. Each
					// following check compares the same channel type, so at most one block
					// applies; unlisted types store nothing.
					partData = new byte[1];

					if (channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.MOTIONDETECTOR_TRANSCEIVER) {
						// Motion detector: bit 1 is MOTION and bit 0 MOTION_DETECTION_ACTIVE, each
						// reduced to 0 or 1.
						partData[0] = (byte) (((valueData[0] & 2) != 0) ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "MOTION", partData, notifyUnchangedStatus, channelIndex,
								notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

						partData[0] = (byte) (((valueData[0] & 1) != 0) ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "MOTION_DETECTION_ACTIVE", partData,
								notifyUnchangedStatus, channelIndex, notifyChannelStatusAtomic, nonAtomicNotification,
								notifyChannelStatusTransaction);
					}

					if (channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.GENERIC_INPUT_TRANSMITER) {
						partData[0] = (byte) (((valueData[0] & 1) != 0) ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "STATE", partData, notifyUnchangedStatus, channelIndex,
								notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

						partData[0] = (byte) (((valueData[0] & 0x80) != 0) ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "CHANGE_OVER", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

						partData[0] = (byte) (((valueData[0] & 0x40) != 0) ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "TEMPERATURE_LIMITER", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

						partData[0] = (byte) (((valueData[0] & 0x20) != 0) ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "EXTERNAL_CLOCK", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

						partData[0] = (byte) (((valueData[0] & 0x10) != 0) ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "HUMIDITY_LIMITER", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

						partData[0] = (byte) (((valueData[0] & 0x08) != 0) ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "TACTILE_SWITCH", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					}

					// Both floor-heating channel types share one bit layout, bits 5 to 0, with
					// STATE in bit 0.
					if ((channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.CLIMATECONTROL_FLOOR_PUMP_TRANSCEIVER)
							|| (channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.CLIMATECONTROL_FLOOR_TRANSCEIVER)) {
						partData[0] = (byte) (((valueData[0] & 0x20) != 0) ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "HUMIDITY_LIMITER", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						partData[0] = (byte) (((valueData[0] & 0x10) != 0) ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "EXTERNAL_CLOCK", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						partData[0] = (byte) (((valueData[0] & 0x08) != 0) ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "DEW_POINT_ALARM", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						partData[0] = (byte) (((valueData[0] & 0x04) != 0) ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "EMERGENCY_OPERATION", partData,
								notifyUnchangedStatus, channelIndex, notifyChannelStatusAtomic, nonAtomicNotification,
								notifyChannelStatusTransaction);
						partData[0] = (byte) (((valueData[0] & 0x02) != 0) ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "FROST_PROTECTION", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						partData[0] = (byte) (((valueData[0] & 0x01) != 0) ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "STATE", partData, notifyUnchangedStatus, channelIndex,
								notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					}

					if (channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.MAINTENANCE) {
						partData[0] = (byte) (((valueData[0] & 0x08) != 0) ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "TEMPERATURE_LIMITER", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						partData[0] = (byte) (((valueData[0] & 0x04) != 0) ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "HUMIDITY_ALARM", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						partData[0] = (byte) (((valueData[0] & 0x02) != 0) ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "HEATING_COOLING", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						partData[0] = (byte) (((valueData[0] & 0x01) != 0) ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "DATE_TIME_UNKNOWN", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					}

					if (channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.HEATING_CLIMATECONTROL_TRANSCEIVER) {
						// The bit order matches VALVE_STATE for the top four flags, with
						// HEATING_COOLING added from bit 0.
						partData[0] = (byte) (((valueData[0]) >> 7) & 0x1);
						tryConvertParameter(timestamp, changesStatusValues, channel, "FROST_PROTECTION", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

						partData[0] = (byte) ((valueData[0] >> 6) & 0x1);
						tryConvertParameter(timestamp, changesStatusValues, channel, "PARTY_MODE", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

						partData[0] = (byte) ((valueData[0] >> 5) & 0x1);
						tryConvertParameter(timestamp, changesStatusValues, channel, "WINDOW_STATE", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

						partData[0] = (byte) ((valueData[0] >> 4) & 0x1);
						tryConvertParameter(timestamp, changesStatusValues, channel, "BOOST_MODE", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

						partData[0] = (byte) (((valueData[0]) & 0x01) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "HEATING_COOLING", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					}

					if (channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.CLIMATECONTROL_FLOOR_DIRECT_TRANSMITTER) {
						partData[0] = (byte) (((valueData[0] & 0x08) != 0) ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "HUMIDITY_ALARM", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						partData[0] = (byte) (((valueData[0] & 0x04) != 0) ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "EMERGENCY_OPERATION", partData,
								notifyUnchangedStatus, channelIndex, notifyChannelStatusAtomic, nonAtomicNotification,
								notifyChannelStatusTransaction);
						partData[0] = (byte) (((valueData[0] & 0x02) != 0) ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "FROST_PROTECTION", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						partData[0] = (byte) (((valueData[0] & 0x01) != 0) ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "STATE", partData, notifyUnchangedStatus, channelIndex,
								notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					}

					if (channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.PRESENCEDETECTOR_TRANSCEIVER) {
						partData[0] = (byte) (((valueData[0] & 2) != 0) ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "PRESENCE_DETECTION_STATE", partData,
								notifyUnchangedStatus, channelIndex, notifyChannelStatusAtomic, nonAtomicNotification,
								notifyChannelStatusTransaction);

						partData[0] = (byte) (((valueData[0] & 1) != 0) ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "PRESENCE_DETECTION_ACTIVE", partData,
								notifyUnchangedStatus, channelIndex, notifyChannelStatusAtomic, nonAtomicNotification,
								notifyChannelStatusTransaction);
					}

					if (channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.PASSAGE_DETECTOR_DIRECTION_TRANSMITTER) {
						partData[0] = (byte) (((valueData[0] & 2) != 0) ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "LAST_PASSAGE_DIRECTION", partData,
								notifyUnchangedStatus, channelIndex, notifyChannelStatusAtomic, nonAtomicNotification,
								notifyChannelStatusTransaction);

						partData[0] = (byte) (((valueData[0] & 1) != 0) ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "CURRENT_PASSAGE_DIRECTION", partData,
								notifyUnchangedStatus, channelIndex, notifyChannelStatusAtomic, nonAtomicNotification,
								notifyChannelStatusTransaction);
					}

					if (channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.BLIND_TRANSMITTER
							|| channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.SHUTTER_TRANSMITTER) {
						partData[0] = (byte) (((valueData[0] & 1) != 0) ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "SELF_CALIBRATION_RESULT", partData,
								notifyUnchangedStatus, channelIndex, notifyChannelStatusAtomic, nonAtomicNotification,
								notifyChannelStatusTransaction);

						// The configuration request follows only when SELF_CALIBRATION_RESULT was
						// just recorded as TRUE in either notification buffer. An unchanged TRUE
						// that is not forced never reaches those buffers, so no request is sent
						// for it.
						if (channel.getStateParameter("SELF_CALIBRATION_RESULT") != null) {
							Object resultValue = changesStatusValues.get("SELF_CALIBRATION_RESULT");
							Object resultValue2 = nonAtomicNotification.getDeviceParameter(channelIndex, "SELF_CALIBRATION_RESULT");

							if (Boolean.TRUE.equals(resultValue) || Boolean.TRUE.equals(resultValue2)) {
								// Asks the backend to read this channel's SELF_CALIBRATION
								// configuration, tagged with the current requestID.
								DeviceChannelCommandDTO requestConfig = new DeviceChannelCommandDTO(accessPoint.getID(), device.getID(),
										channelIndex, "SELF_CALIBRATION", requestID, BackendCommandType.DEVICE_CONFIG_ASK);
								vertx.eventBus().send("backend.command.hmip", requestConfig.toJson());
							}
						}
					}

					if (channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.POWER_MAINS_TRANSMITTER) {
						partData[0] = (byte) (((valueData[0] & 1) != 0) ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "POWER_MAINS_FAILURE", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					}
					break;

				case PERIOD:
					// Both times use four bytes. Start: bytes 0-1, the high nibble of byte 4, and
					// byte 5. End: bytes 2-3, the low nibble of byte 4, and byte 6.
					partData = new byte[4];
					partData[0] = valueData[0];
					partData[1] = valueData[1];
					partData[2] = (byte) ((valueData[4] >> 4) & 0xF);
					partData[3] = valueData[5];
					tryConvertParameter(timestamp, changesStatusValues, channel, "PARTY_TIME_START", partData, notifyUnchangedStatus,
							channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

					partData = new byte[4];
					partData[0] = valueData[2];
					partData[1] = valueData[3];
					partData[2] = (byte) (valueData[4] & 0xF);
					partData[3] = valueData[6];
					tryConvertParameter(timestamp, changesStatusValues, channel, "PARTY_TIME_END", partData, notifyUnchangedStatus,
							channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					break;

				case ILLUMINATION:

					try {
						// The top two bits are a power-of-ten exponent and the low 14 bits the
						// mantissa. For bytes 0x40 0x64 the exponent is 1 and the mantissa 100, so
						// 1000 is converted; 0x3FFF stores null.
						int exponent = (valueData[0] >> 6) & (0x3);

						partData = ByteArrayUtils.readBytes(valueData, 0, 2);
						partData[0] &= (byte) (0x3F);
						int illuminationeAsInt = ByteArrayUtils.readInt(partData, 0, partData.length);
						String parameterName = "ILLUMINATION";

						if (statusDataTypeOccurence == 1) {
							parameterName = "CURRENT_ILLUMINATION";
						}

						if (illuminationeAsInt == 0x3FFF) {
							tryConvertParameter(timestamp, changesStatusValues, channel, parameterName, null, notifyUnchangedStatus,
									channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						}
						else {
							illuminationeAsInt = (int) (illuminationeAsInt * Math.pow(10, exponent));
							partData = ByteArrayUtils.getBytes(illuminationeAsInt, 4);
							tryConvertParameter(timestamp, changesStatusValues, channel, parameterName, partData, notifyUnchangedStatus,
									channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						}
					} catch (InvalidParameterLengthException ex) {
						logger.trace("Invalid illumination status data length", ex);
					}
					break;

				case ILLUMINATION_WITH_MORE_DATA:

					try {
						int exponent = (valueData[0] >> 6) & (0x3);

						partData = ByteArrayUtils.readBytes(valueData, 0, 2);
						partData[0] &= (byte) (0x3F);
						int illuminationeAsInt = ByteArrayUtils.readInt(partData, 0, partData.length);
						String parameterName = "ILLUMINATION";

						if (statusDataTypeOccurence == 1) {
							parameterName = "CURRENT_ILLUMINATION";
						}

						if (illuminationeAsInt == 0x3FFF) {
							tryConvertParameter(timestamp, changesStatusValues, channel, parameterName, null, notifyUnchangedStatus,
									channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						}
						else {
							illuminationeAsInt = (int) (illuminationeAsInt * Math.pow(10, exponent));
							partData = ByteArrayUtils.getBytes(illuminationeAsInt, 4);
							tryConvertParameter(timestamp, changesStatusValues, channel, parameterName, partData, notifyUnchangedStatus,
									channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						}

						// Byte 2 carries two flags in bits 7 and 6, and bytes 2-3 with those bits
						// masked give a 14-bit duration.
						partData = new byte[1];
						partData[0] = (byte) ((valueData[2] >> 7) & 0x1);
						tryConvertParameter(timestamp, changesStatusValues, channel, "SUNSHINE_THRESHOLD_OVERRUN", partData,
								notifyUnchangedStatus, channelIndex, notifyChannelStatusAtomic, nonAtomicNotification,
								notifyChannelStatusTransaction);

						partData[0] = (byte) ((valueData[2] >> 6) & 0x1);
						tryConvertParameter(timestamp, changesStatusValues, channel, "SUNSHINEDURATION_OVERFLOW", partData,
								notifyUnchangedStatus, channelIndex, notifyChannelStatusAtomic, nonAtomicNotification,
								notifyChannelStatusTransaction);

						partData = ByteArrayUtils.readBytes(valueData, 2, 2);
						partData[0] &= (byte) (0x3F);
						tryConvertParameter(timestamp, changesStatusValues, channel, "SUNSHINEDURATION", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					} catch (InvalidParameterLengthException ex) {
						logger.trace("Invalid illumination status data length", ex);
					}
					break;

				case RAINFALL:

					try {
						// Bit 7 of byte 0 is RAINING and bit 6 the counter overflow. The remaining
						// 14 bits of bytes 0-1 are the counter, and 0x3FFF stores null.
						partData = new byte[1];
						partData[0] = (byte) ((valueData[0] >> 7) & 0x1);
						tryConvertParameter(timestamp, changesStatusValues, channel, "RAINING", partData, notifyUnchangedStatus, channelIndex,
								notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

						partData[0] = (byte) ((valueData[0] >> 6) & 0x1);
						tryConvertParameter(timestamp, changesStatusValues, channel, "RAIN_COUNTER_OVERFLOW", partData,
								notifyUnchangedStatus, channelIndex, notifyChannelStatusAtomic, nonAtomicNotification,
								notifyChannelStatusTransaction);

						partData = ByteArrayUtils.readBytes(valueData, 0, 2);
						partData[0] &= (byte) (0x3F);

						int windSpeedAsint = ByteArrayUtils.readInt(partData, 0, 2);

						if (windSpeedAsint == 0x3FFF) {
							tryConvertParameter(timestamp, changesStatusValues, channel, "RAIN_COUNTER", null, notifyUnchangedStatus,
									channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						}
						else {
							tryConvertParameter(timestamp, changesStatusValues, channel, "RAIN_COUNTER", partData, notifyUnchangedStatus,
									channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						}
					} catch (InvalidParameterLengthException ex) {
						logger.trace("Invalid illumination status data length", ex);
					}
					break;

				case WIND:

					try {
						partData = new byte[1];
						// The high nibble of byte 0 is the direction range, where 0xF stores null,
						// and bit 3 the threshold flag. The low three bits of byte 0 plus byte 1
						// give an 11-bit speed (0x7FF null), and byte 2 the direction (0xFF null).
						partData[0] = (byte) ((valueData[0] >> 4) & 0xF);

						if (partData[0] == 0xF) {
							tryConvertParameter(timestamp, changesStatusValues, channel, "WIND_DIR_RANGE", null, notifyUnchangedStatus,
									channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						}
						else {
							tryConvertParameter(timestamp, changesStatusValues, channel, "WIND_DIR_RANGE", partData, notifyUnchangedStatus,
									channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						}

						partData[0] = (byte) ((valueData[0] >> 3) & 0x1);
						tryConvertParameter(timestamp, changesStatusValues, channel, "WIND_THRESHOLD_OVERRUN", partData,
								notifyUnchangedStatus, channelIndex, notifyChannelStatusAtomic, nonAtomicNotification,
								notifyChannelStatusTransaction);


						partData = ByteArrayUtils.readBytes(valueData, 0, 2);
						partData[0] &= (byte) (0x07);

						int windSpeedAsint = ByteArrayUtils.readInt(partData, 0, 2);

						if (windSpeedAsint == 0x7FF) {
							tryConvertParameter(timestamp, changesStatusValues, channel, "WIND_SPEED", null, notifyUnchangedStatus,
									channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						}
						else {
							tryConvertParameter(timestamp, changesStatusValues, channel, "WIND_SPEED", partData, notifyUnchangedStatus,
									channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						}

						partData = ByteArrayUtils.readBytes(valueData, 2, 1);

						int windDirectionAsInt = ByteArrayUtils.readInt(partData, 0, 1);

						if (windDirectionAsInt == 0xFF) {
							tryConvertParameter(timestamp, changesStatusValues, channel, "WIND_DIR", null, notifyUnchangedStatus, channelIndex,
									notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						}
						else {
							tryConvertParameter(timestamp, changesStatusValues, channel, "WIND_DIR", partData, notifyUnchangedStatus,
									channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						}
					} catch (InvalidParameterLengthException ex) {
						logger.trace("Invalid illumination status data length", ex);
					}
					break;

				case COUNTER_VALUE:
					// Bit 7 is the overflow flag and the low seven bits the counter, so the
					// counter covers 0-127.
					partData[0] = (byte) ((valueData[0] >> 7) & 0x1);
					tryConvertParameter(timestamp, changesStatusValues, channel, "PASSAGE_COUNTER_OVERFLOW", partData, notifyUnchangedStatus,
							channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

					partData[0] = (byte) (valueData[0] & 0x7F);
					tryConvertParameter(timestamp, changesStatusValues, channel, "PASSAGE_COUNTER_VALUE", partData, notifyUnchangedStatus,
							channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					break;

				case SPEED:

					try {
						// An 11-bit value from the low three bits of byte 0 plus byte 1; 0x7FF
						// stores null.
						partData = new byte[2];
						partData[0] = (byte) (valueData[0] & 0x7);
						partData[1] = valueData[1];

						int speedAsInt = ByteArrayUtils.readInt(partData, 0, partData.length);

						if (speedAsInt == 0x7FF) {
							tryConvertParameter(timestamp, changesStatusValues, channel, "PASSAGE_SPEED", null, notifyUnchangedStatus,
									channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						}
						else {
							tryConvertParameter(timestamp, changesStatusValues, channel, "PASSAGE_SPEED", partData, notifyUnchangedStatus,
									channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						}
					} catch (InvalidParameterLengthException ex) {
						logger.trace("Invalid illumination status data length", ex);
					}
					break;

				case TWO_LEVEL_WITH_PROFILE:
					// Two independent level bytes, each with 0xFF as null, followed by the same
					// process, activity and section byte as LEVEL_WITH_PROFILE.
					partData[0] = valueData[0];

					if ((partData[0] & 0xFF) == 0xFF) {
						tryConvertParameter(timestamp, changesStatusValues, channel, "LEVEL", null, notifyUnchangedStatus, channelIndex,
								notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					}
					else {
						tryConvertParameter(timestamp, changesStatusValues, channel, "LEVEL", partData, notifyUnchangedStatus, channelIndex,
								notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					}

					partData[0] = valueData[1];

					if ((partData[0] & 0xFF) == 0xFF) {
						tryConvertParameter(timestamp, changesStatusValues, channel, "LEVEL_2", null, notifyUnchangedStatus, channelIndex,
								notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					}
					else {
						tryConvertParameter(timestamp, changesStatusValues, channel, "LEVEL_2", partData, notifyUnchangedStatus,
								channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					}

					partData[0] = (byte) ((valueData[2] >> 7) & 0x1);
					tryConvertParameter(timestamp, changesStatusValues, channel, "PROCESS", partData, notifyUnchangedStatus, channelIndex,
							notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

					partData[0] = (byte) ((valueData[2] >> 4) & 0x3);
					tryConvertParameter(timestamp, changesStatusValues, channel, "ACTIVITY_STATE", partData, notifyUnchangedStatus,
							channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);

					partData[0] = (byte) (valueData[2] & 0xF);
					tryConvertParameter(timestamp, changesStatusValues, channel, "SECTION", partData, notifyUnchangedStatus, channelIndex,
							notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
					break;

				case FLAG_REGISTER_24:
					// The whole value array is handed to the converter without slicing. partData
					// now refers to the status entry's own array.
					partData = valueData;
					tryConvertParameter(timestamp, changesStatusValues, channel, "WEEK_PROGRAM_CHANNEL_LOCKS", partData,
							notifyUnchangedStatus, channelIndex, notifyChannelStatusAtomic, nonAtomicNotification,
							notifyChannelStatusTransaction);
					break;

				case INPUT_STATUS_BINARY_GROUP:
					// Bit i of the single value byte becomes STATE of channel index + i. An entry
					// at index 1 with byte 0x05 sets channels 1 and 3 to 1 and channels 2, 4 and
					// the rest to 0.
					for (int i = 0; i < 8; i++) {
						if (changesStatusValues.size() > 0 && i != 0) {
							DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(accessPoint.getID(),
									device.getID(), channelIndex, "event", requestID,
									BackendNotificationType.RECEIVED_STATUS_DATA, changesStatusValues);
							vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
							changesStatusValues.clear();
						}

						channelIndex = (byte) (statusData.getChannelIndex() + i);
						channel = device.getChannel(channelIndex);

						if (channel == null) {
							logger.debug("AP {}: Device {} send bit group status for non existing channel with index {}",
									accessPoint.getID(), device.getID(), channelIndex);
						}
						else {
							partData[0] = (byte) ((valueData[0] >> i) & 0x1);
							tryConvertParameter(timestamp, changesStatusValues, channel, "STATE", partData, notifyUnchangedStatus,
									channelIndex, notifyChannelStatusAtomic, nonAtomicNotification, notifyChannelStatusTransaction);
						}
					}
					break;
			}
		}

		// Flushes the buffer for the last channel processed; earlier channels were flushed at each
		// switch.
		if (changesStatusValues.size() > 0) {
			DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(accessPoint.getID(), device.getID(),
					channelIndex, "event", requestID, BackendNotificationType.RECEIVED_STATUS_DATA, changesStatusValues);
			vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
		}

		// Published whenever the flag is set, even if no value changed, so listeners receive one
		// message per status frame.
		if (notifyChannelStatusTransaction) {
			vertx.eventBus().publish("backend.notification.hmip", nonAtomicNotification.toJson());
		}
	}

	/**
	 * Refreshes LOW_BAT, UNREACH and RSSI_DEVICE on channel 0 only, reading the battery flag
	 * through the UnconditionalSwitchCommandFrame view. Unlike handleStatusFrame, a recovered
	 * UNREACH does not force the other values to be reported.
	 */
	private static void handleStatusFromCommandFrame(ShareableHMIPAccessPoint accessPoint, IHomeMaticIPFrame frame, long timestamp,
			Vertx vertx, boolean notifyUnchangedStatus, IDevice device, int requestID, Integer rssiDevice, boolean notifyChannelStatusAtomic,
			boolean notifyChannelStatusTransaction) {
		UnconditionalSwitchCommandFrame commandFrame = (UnconditionalSwitchCommandFrame) frame;

		int channelIndex = 0;
		IChannel channel0 = device.getChannel(channelIndex);

		if (channel0 != null) {
			HashMap<String, Object> changesStatusValues = new HashMap<String, Object>();
			StateParameter stateParameter = channel0.getStateParameter("LOW_BAT");

			if (stateParameter != null) {
				IParameterValue value = channel0.getParameterValue("LOW_BAT");
				channel0.setParameterValue("LOW_BAT", timestamp, commandFrame.isLowBat());

				if (notifyUnchangedStatus || (value == null) || !(value.getValue().equals(commandFrame.isLowBat()))) {
					changesStatusValues.put("LOW_BAT", commandFrame.isLowBat());
				}
			}

			stateParameter = channel0.getStateParameter("UNREACH");

			if (stateParameter != null) {

				IParameterValue value = channel0.getParameterValue("UNREACH");

				channel0.setParameterValue("UNREACH", timestamp, Boolean.FALSE);

				if (notifyUnchangedStatus || (value == null) || !(value.getValue().equals(false))) {
					changesStatusValues.put("UNREACH", Boolean.FALSE);
				}
			}

			StateParameter rssiParameter = channel0.getStateParameter("RSSI_DEVICE");

			if (rssiParameter != null) {

				IParameterValue value = channel0.getParameterValue("RSSI_DEVICE");

				channel0.setParameterValue("RSSI_DEVICE", timestamp, rssiDevice);

				if (notifyUnchangedStatus || (value == null) || !(value.getValue().equals(rssiDevice))) {
					changesStatusValues.put("RSSI_DEVICE", rssiDevice);
				}
			}

			if (changesStatusValues.size() > 0 && notifyChannelStatusAtomic) {
				DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(accessPoint.getID(),
						device.getID(), channelIndex, "event", requestID, BackendNotificationType.RECEIVED_STATUS_DATA,
						changesStatusValues);
				vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
			}

			if (changesStatusValues.size() > 0 && notifyChannelStatusTransaction) {
				DeviceChannelsValuesNotificationDTO notification = new DeviceChannelsValuesNotificationDTO(accessPoint.getID(),
						device.getID(), channelIndex, "event", requestID,
						BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION, changesStatusValues);
				vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
			}
		}
	}

	/**
	 * A linear scan of the frame's status entries. The result is true when at least one entry has
	 * the given type.
	 */
	private static boolean containsStatusType(StatusFrame statusFrame, StatusDataType type) {
		for (StatusData data : statusFrame.getStatusData()) {
			if (data.getType().equals(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Converts a physical value to an logical value if the parameter is available and adds it to the list of changed
	 * status values. Sets value to null if physicalValue is null.
	 */
	private static void tryConvertParameter(long timestamp, Map<String, Object> changesStatusValues, IChannel channel, String parameterName,
			byte[] physicalValue, boolean notifyUnchangedStatus, int channelIndex, boolean notifyChannelStatusAtomic,
			DeviceChannelsValuesNotificationDTO nonAtomicNotification, boolean notifyChannelStatusTransaction) {
		// Parameters that the channel does not describe are skipped without logging. A null
		// logical result from the converter leaves the stored value unchanged, and a
		// ConversionException is only traced, so a bad value never aborts the rest of the frame.
		StateParameter stateParameter = channel.getStateParameter(parameterName);

		if (stateParameter != null) {

			try {

				if (physicalValue == null) {
					// Clearing to null updates the store only and never produces a notification
					// entry.
					channel.setParameterValue(parameterName, timestamp, null);
				}
				else {
					IParameterValue oldValue = channel.getParameterValue(parameterName);
					Object logicalValue = stateParameter.getTypeConverter().convertPhysicalToLogical(physicalValue);

					if (logicalValue != null) {
						channel.setParameterValue(parameterName, timestamp, logicalValue);

						// A stored null counts as a change, so the first real value after a
						// cleared one is always reported.
						if (notifyUnchangedStatus || (oldValue == null) || oldValue.getValue() == null
								|| !(oldValue.getValue().equals(logicalValue))) {
							if (notifyChannelStatusAtomic) {
								changesStatusValues.put(parameterName, logicalValue);
							}

							if (notifyChannelStatusTransaction) {
								nonAtomicNotification.putDeviceParameter(channelIndex, parameterName, logicalValue);
							}
						}
					}
				}
			} catch (ConversionException ce) {
				if (logger.isTraceEnabled()) {
					logger.trace("Value conversion failed.", ce);
				}
			}
		}
	}

	/**
	 * Builds one CentralDeviceCommandNotificationDTO from a command frame and publishes it to
	 * central.device.command.subsystems. Keystroke counters, decision values and levels are masked
	 * with 0xFF so they are sent unsigned: a raw byte -1 is sent as 255.
	 */
	private static void handleCentralDeviceCommand(Vertx vertx, IAccessPoint accessPoint, IDevice device, IHomeMaticIPFrame frame) {
		final String EVENT_COUNTER = "EVENT_COUNTER";
		final String DECISION_VALUE = "DECISION_VALUE";
		final String LEVEL = "LEVEL";

		CentralDeviceCommandNotificationDTO centralLinkMessage = new CentralDeviceCommandNotificationDTO();
		centralLinkMessage.setAccessPointId(accessPoint.getID());
		centralLinkMessage.setDeviceId(device.getID());

		switch (frame.getFrameType()) {
			case HMIP_APP_DIRECT_EXECUTION_COMMAND:
				DirectExecutionCommandFrame directExecutionCommandFrame = (DirectExecutionCommandFrame) frame;
				centralLinkMessage.setChannelIndex(directExecutionCommandFrame.getChannelNumber());
				centralLinkMessage.setCentralDeviceCommandType(CentralDeviceCommandType.DIRECT_EXECUTION_COMMAND);
				break;

			case HMIP_APP_UNCONDITIONAL_SWITCH_COMMAND:
				UnconditionalSwitchCommandFrame unconditionalSwitchCommandFrame = (UnconditionalSwitchCommandFrame) frame;
				centralLinkMessage.setChannelIndex(unconditionalSwitchCommandFrame.getChannelNumber());

				if (unconditionalSwitchCommandFrame.isLongPress()) {
					centralLinkMessage.setCentralDeviceCommandType(CentralDeviceCommandType.UNCONDITIONAL_SWITCH_COMMAND_LONG_PRESS);
				}
				else {
					centralLinkMessage.setCentralDeviceCommandType(CentralDeviceCommandType.UNCONDITIONAL_SWITCH_COMMAND_SHORT_PRESS);
				}

				centralLinkMessage.putDeviceParameter(EVENT_COUNTER, unconditionalSwitchCommandFrame.getKeystrokeCounter() & 0xFF);
				break;

			case HMIP_APP_CONDITIONAL_SWITCH_COMMAND:
				ConditionalSwitchCommandFrame conditionalSwitchCommandFrame = (ConditionalSwitchCommandFrame) frame;
				centralLinkMessage.setChannelIndex(conditionalSwitchCommandFrame.getChannelNumber());

				if (conditionalSwitchCommandFrame.isLongPress()) {
					centralLinkMessage.setCentralDeviceCommandType(CentralDeviceCommandType.CONDITIONAL_SWITCH_COMMAND_LONG_PRESS);
				}
				else {
					centralLinkMessage.setCentralDeviceCommandType(CentralDeviceCommandType.CONDITIONAL_SWITCH_COMMAND_SHORT_PRESS);
				}

				centralLinkMessage.putDeviceParameter(EVENT_COUNTER, conditionalSwitchCommandFrame.getKeystrokeCounter() & 0xFF);
				centralLinkMessage.putDeviceParameter(DECISION_VALUE, conditionalSwitchCommandFrame.getDecisionValue() & 0xFF);
				break;

			case HMIP_APP_LEVEL_COMMAND:
				LevelCommandFrame levelCommandFrame = (LevelCommandFrame) frame;
				centralLinkMessage.setChannelIndex(levelCommandFrame.getChannelNumber());

				if (levelCommandFrame.isLongPress()) {
					centralLinkMessage.setCentralDeviceCommandType(CentralDeviceCommandType.LEVEL_COMMAND_LONG_PRESS);
				}
				else {
					centralLinkMessage.setCentralDeviceCommandType(CentralDeviceCommandType.LEVEL_COMMAND_SHORT_PRESS);
				}

				centralLinkMessage.putDeviceParameter(EVENT_COUNTER, levelCommandFrame.getKeystrokeCounter() & 0xFF);
				centralLinkMessage.putDeviceParameter(LEVEL, levelCommandFrame.getLevel() & 0xFF);
				break;

			default:
				// Any other frame type is published as UNKNOWN, with no channel index and no
				// parameters.
				centralLinkMessage.setCentralDeviceCommandType(CentralDeviceCommandType.UNKNOWN);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Central device command received: " + centralLinkMessage.toString());
		}
		vertx.eventBus().publish("central.device.command.subsystems", centralLinkMessage.toJson());
	}

	/**
	 * The incoming frame counts as a response only if the current task sent a ServiceFrame with
	 * the same sequence number, and the sent service type accepts the received type as its
	 * acknowledgment. Only REPORT_DEVICE_INFO and REPORT_STATISTICS are decoded into values; a
	 * data-less acknowledgment that finishes the transaction is reported as RESPONSE_ACK.
	 */
	private static void handleServiceFrame(ShareableHMIPAccessPoint accessPoint, long timestamp, IDevice device, int requestID,
			ServiceFrame serviceFrame, Vertx vertx) {
		boolean isResponseAndFinished = false;

		boolean hasData = false;
		// Defaults to an unsolicited event. A matching response replaces the caller and request ID
		// with those of the current transaction.
		String callerID = "event";

		TransactionManager transactionManager = accessPoint.getTransactionManager();
		Object lastTask = transactionManager.getCurrentTask();
		if (lastTask != null && lastTask instanceof SendFrameCommand) {
			SendFrameCommand sendFrameTask = (SendFrameCommand) lastTask;
			if (sendFrameTask.getFrame() instanceof ServiceFrame) {
				ServiceFrame sendServiceFrame = (ServiceFrame) sendFrameTask.getFrame();
				ApplicationHeader requestHeader = (ApplicationHeader) sendServiceFrame.getHeader();
				ApplicationHeader responseHeader = (ApplicationHeader) serviceFrame.getHeader();
				if (requestHeader.getApplicationSequencenumber() == responseHeader.getApplicationSequencenumber()
						&& sendServiceFrame.getServiceType().isAcknowledgment(serviceFrame.getServiceType())) {
					callerID = transactionManager.getCurrentTransactionCallerID();
					requestID = transactionManager.getCurrentTransactionRequestID();
					// The timer is cancelled as soon as the response matches, even if the
					// transaction still has tasks left.
					vertx.cancelTimer(transactionManager.getTimerID());

					if (transactionManager.taskFinishedSuccessfully()) {
						requestID = transactionManager.finishTransaction();
						isResponseAndFinished = true;
					}

					if (!transactionManager.isIdle()) {
						startNextTask(accessPoint, vertx);
					}
				}
			}
		}

		byte[] serviceData = serviceFrame.getServiceData();

		HashMap<String, Object> reportValues = new HashMap<String, Object>();

		switch (serviceFrame.getServiceType()) {
			case REPORT_DEVICE_INFO:
				hasData = true;
				break;

			case REPORT_STATISTICS:
				hasData = true;
				break;

			default:
				break;
		}

		if (hasData) {
			ConfigurationDescription serviceDesription = device.getDeviceDescription().getServiceDescription();

			ITypeConverter converter;
			int numberOfBytes;

			for (ConfigurationParameter parameter : serviceDesription.getParameters()) {

				// Only parameters whose list number equals the received service type's value
				// belong to this report.
				if (parameter.getListNumber() != serviceFrame.getServiceType().getValue()) {
					continue;
				}

				converter = parameter.getTypeConverter();
				numberOfBytes = parameter.getLengthByte();

				// The byte count is lengthByte plus one if any bit field is used, plus one more if
				// the field crosses a byte boundary. With lengthByte 0, indexBit 6 and lengthBit 4
				// that gives two bytes.
				if ((parameter.getLengthBit() != 0) || (parameter.getIndexBit() != 0)) {
					numberOfBytes++;
				}

				if (parameter.getLengthBit() + parameter.getIndexBit() > 8) {
					numberOfBytes++;
				}

				try {
					byte[] parameterData = ByteArrayUtils.readBytes(serviceData, parameter.getIndexByte(), numberOfBytes);
					parameterData = parameter.shiftPhysicalToLogical(parameterData);
					Object value = converter.convertPhysicalToLogical(parameterData);
					reportValues.put(parameter.getName(), value);
				} catch (InvalidParameterLengthException | ConversionException ex) {
					// A parse failure drops only this parameter; the others are still reported.
					logger.debug("AP {}: Device {}: Service Parmeter {} could not be parsed: {}", accessPoint.getID(), device.getID(),
							parameter.getName(), ex.getMessage());
				}

			}

			// FINISHED is used only when this frame completed the transaction. Unsolicited reports
			// go out with caller "event" and the incoming requestID.
			DeviceValuesNotificationDTO notification = new DeviceValuesNotificationDTO(accessPoint.getID(), device.getID(), callerID,
					requestID,
					isResponseAndFinished ? BackendNotificationType.RESPONSE_SERVICE_DATA_FINISHED
							: BackendNotificationType.RESPONSE_SERVICE_DATA,
					reportValues);
			vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
		}
		else if (isResponseAndFinished) {
			transactionEnded(vertx, accessPoint, callerID, requestID, BackendNotificationType.RESPONSE_ACK);
		}
	}

	/**
	 * Publishes the final ACK or NAK for a transaction to the original caller on
	 * backend.notification.hmip.
	 */
	private static void transactionEnded(Vertx vertx, ShareableHMIPAccessPoint accessPoint, String callerID, int requestID,
			BackendNotificationType notificationType) {
		AccessPointNotificationDTO notification = new AccessPointNotificationDTO(accessPoint.getID(), callerID, requestID, notificationType);
		vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
	}

	/**
	 * A point-to-point message that asks the RF output worker of this access point to process its
	 * next queued task.
	 */
	private static void startNextTask(ShareableHMIPAccessPoint accessPoint, Vertx vertx) {
		vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
	}

	/**
	 * Requests that the device's current state be saved, identified by its ID, through the
	 * persistence address.
	 */
	private static void startSaveDevice(IDevice device, Vertx vertx) {
		PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE,
				device.getID());
		vertx.eventBus().send("persistence.hmip", commandDTO.toJson());
	}

}
