package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.InclusionMetadata;
import de.eq3.cbcs.devicemanagement.InclusionMode;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.hmipcommand.AccessPointDisconnectCommand;
import de.eq3.cbcs.hmipcommand.DevicePersistenceCommand;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableAccessPointBlackListItem;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.handler.AccessPointBlackListTimeoutHandler;
import de.eq3.cbcs.server.core.vertx.handler.GetEncryptedNetworkkeyResponseHandler;
import de.eq3.cbcs.server.core.vertx.handler.InclusionTimeoutHandler;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointExchangeNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDescDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceTypeDTO;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;

/**
 * Handler for "accesspoint" subcommands.
 */
public class AccessPointSubcommandHandler extends AbstractSubcommandHandler {
	
	private LocalMap<String, ShareableAccessPointBlackListItem> blackListAccessPoints;
	
	/**
	 * Constructor.
	 * 
	 * @param vertx A Vertx instance.
	 */
	public AccessPointSubcommandHandler(final Vertx vertx) {
		super(vertx);
		this.blackListAccessPoints = this.vertx.sharedData().getLocalMap("server.hmip.core.access.point.blacklist");
	}
	
	/**
	 * Handles the "list devices" command.
	 * 
	 * @param callerID The caller ID of the message.
	 * @param requestID The request ID of the message.
	 * @param accessPoint The access point.
	 */
	public void handleListDevicesCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint) {
		final ArrayList<DeviceDTO> deviceDTOs = new ArrayList<>();
		for (final HMIPDevice device : accessPoint.getDeviceMap().values()) {
			final DeviceTypeDTO deviceTypeDTO = new DeviceTypeDTO(device.getDeviceType().getLabel(), device.getDeviceType().getId(), device.getDeviceType().getManufacturerCode(), device.getDeviceType().isUpdatable(), device.getDeviceDescription().getType());
			final HMIPDeviceDescription description = device.getDeviceDescription();
			final DeviceDescDTO deviceDescDTO = new DeviceDescDTO(description.getId(), description.getType(), description.getDescription(), description.getVersion());
			final DeviceDTO deviceDTO = new DeviceDTO(device.getID(), deviceTypeDTO, deviceDescDTO, device.getFirmwareVersion(), device.getAvailableFirmwareVersion(), device.getInclusionState().name(), device.getUpdateState().name());
			deviceDTOs.add(deviceDTO);
		}
		final AccessPointDevicesNotificationDTO notification = new AccessPointDevicesNotificationDTO(accessPoint.getID(), callerID, requestID, BackendNotificationType.RESPONSE_DEVICE_LIST, deviceDTOs);
		this.sendBackendResponseObject(notification.toJson());
	}
	
	/**
	 * Handles the "inclusion whitelist add by device ID" command.
	 * 
	 * @param callerID The caller ID of the message.
	 * @param requestID The request ID of the message.
	 * @param accessPoint The access point.
	 * @param deviceID The ID of the device.
	 */
	public void handleInclusionWhitelistCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint, final String deviceID) {
		accessPoint.addToInclusionWhiteList(deviceID);
		this.handleSetInclusionModeCommand(callerID, requestID, accessPoint, InclusionMode.MODE_LIST);
	}
	
	/**
	 * Handles the "inclusion whitelist add by device ID and inclusion key" command.
	 * 
	 * @param callerID The caller ID of the message.
	 * @param requestID The request ID of the message.
	 * @param accessPoint The access point.
	 * @param deviceID The ID of the device.
	 * @param inclusionKey The inclusion key of the device.
	 */
	public void handleInclusionWhitelistCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint, final String deviceID, final byte[] inclusionKey) {
		final InclusionMetadata metaData = new InclusionMetadata(deviceID, InclusionKeyMode.VIA_DEVICE_LOCAL_KEY, inclusionKey);
		accessPoint.addToInclusionWhiteList(metaData);
		this.handleSetInclusionModeCommand(callerID, requestID, accessPoint, InclusionMode.MODE_LIST);
	}
	
	/**
	 * Handles the "set inclusion mode" command.
	 * 
	 * @param callerID The caller ID of the message.
	 * @param requestID The request ID of the message.
	 * @param accessPoint The access point.
	 * @param mode The requested inclusion mode.
	 */
	public void handleSetInclusionModeCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint, final InclusionMode mode) {
		// Check whether an inclusion mode is already active
		if (accessPoint.getInclusionMode() != InclusionMode.MODE_OFF) {
			if (accessPoint.getInclusionTimerID() != 0) {
				// Remove the timer
				this.vertx.cancelTimer(accessPoint.getInclusionTimerID());
			}
		}
		// Update the inclusion mode
		accessPoint.setInclusionMode(mode);
		if (mode != InclusionMode.MODE_OFF) {
			// Start the timeout timer
			final long timeoutTimestamp = System.currentTimeMillis() + 30000L;
			final long timerID = this.vertx.setTimer(30000L, new InclusionTimeoutHandler(accessPoint, vertx));
			accessPoint.setInclusionTimeoutTimestamp(timeoutTimestamp);
			accessPoint.setInclusionTimerID(timerID);
			// Publish inclusion mode started notification
			this.sendBackendResponseObject(this.createBackendNotificationMessage(accessPoint.getID(), "event", -1, BackendNotificationType.ACCESS_POINT_INCLUSION_MODE_ACTIVE));
		} else {
			// Publish inclusion mode stopped notification
			this.sendBackendResponseObject(this.createBackendNotificationMessage(accessPoint.getID(), "event", -1, BackendNotificationType.ACCESS_POINT_INCLUSION_MODE_INACTIVE));
		}
		final JsonObject jsonObject = createBackendNotificationMessage(accessPoint.getID(), callerID, requestID, BackendNotificationType.RESPONSE_ACK);
		this.sendBackendResponseObject(jsonObject);
	}
	
	/**
	 * Handles the "coprocessor factory reset" command.
	 * 
	 * @param callerID The caller ID of the message.
	 * @param requestID The request ID of the message.
	 * @param accessPoint The access point.
	 */
	public void handleCoprocessorFactoryResetCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint) {
		final Transaction transaction = TransactionTaskFactory.createAccessPointCoprocessorFactoryResetTransaction(accessPoint, callerID, requestID);
		final TransactionManager transactionManager = accessPoint.getTransactionManager();
		if (transactionManager.addTransaction(transaction)) {
			this.startTransaction(accessPoint);
		}
	}
	
	/**
	 * Handles the "coprocessor get duty cycle" command.
	 * 
	 * @param callerID The caller ID of the message.
	 * @param requestID The request ID of the message.
	 * @param accessPoint The access point.
	 */
	public void handleCoprocessorGetDutyCycleCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint) {
		final Transaction transaction = TransactionTaskFactory.createAccessPointCoprocessorGetDutyCycleTransaction(accessPoint, callerID, requestID);
		final TransactionManager transactionManager = accessPoint.getTransactionManager();
		if (transactionManager.addTransaction(transaction)) {
			this.startTransaction(accessPoint);
		}
	}
	
	/**
	 * Handles the "coprocessor get default ip" command.
	 * 
	 * @param callerID The caller ID of the message.
	 * @param requestID The request ID of the message.
	 * @param accessPoint The access point.
	 */
	public void handleCoprocessorGetDefaultIpCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint) {
		final Transaction transaction = TransactionTaskFactory.createAccessPointCoprocessorGetDefaultIpTransaction(accessPoint, callerID, requestID);
		final TransactionManager transactionManager = accessPoint.getTransactionManager();
		if (transactionManager.addTransaction(transaction)) {
			this.startTransaction(accessPoint);
		}
	}
	
	/**
	 * Handles the "coprocessor re-add link partners" command.
	 * 
	 * @param callerID The caller ID of the message.
	 * @param requestID The request ID of the message.
	 * @param accessPoint The access point.
	 */
	public void handleCoprocessorReaddLinkPartnerCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint) {
		final Transaction transaction = TransactionTaskFactory.createAccessPointCoprocessorAddAllDevicesAsLinkPartnerTransaction(accessPoint, callerID, requestID);
		final TransactionManager transactionManager = accessPoint.getTransactionManager();
		if (transactionManager.addTransaction(transaction)) {
			this.startTransaction(accessPoint);
		}
	}
	
	/**
	 * Handles the "access point network key exchange" command.
	 * 
	 * @param callerId The caller ID of the message.
	 * @param requestId The request ID of the message.
	 * @param accessPoint The source access point.
	 * @param newAccessPoint The destination access point.
	 */
	public void handleAccessPointExchangeCommand(final String callerId, final int requestId, final ShareableHMIPAccessPoint accessPoint, final ShareableHMIPAccessPoint newAccessPoint) {
		if (!accessPoint.getID().equals(newAccessPoint.getID()) && newAccessPoint.getDeviceMap().size() == 0 && accessPoint.getNwkExchangeState() == AccessPointNetworkKeyExchangeState.BACKUP_DONE) {
			// Start blacklist timeout handlers for source and destination access point
			final AccessPointBlackListTimeoutHandler oldHandler = new AccessPointBlackListTimeoutHandler(accessPoint.getID(), this.vertx);
			oldHandler.startTimeout();
			final AccessPointBlackListTimeoutHandler newHandler = new AccessPointBlackListTimeoutHandler(newAccessPoint.getID(), this.vertx);
			newHandler.startTimeout();
			// Send terminate connection notifications for both access points
			final JsonObject terminateConnectionMsg = new JsonObject();
			terminateConnectionMsg.put("accesspoint.id", accessPoint.getID());
			this.vertx.eventBus().publish("access.point.connection.terminate", terminateConnectionMsg.copy());
			terminateConnectionMsg.put("accesspoint.id", newAccessPoint.getID());
			this.vertx.eventBus().publish("access.point.connection.terminate", terminateConnectionMsg);
			// Dispatch load command
			final GetEncryptedNetworkkeyResponseHandler responseHandler = new GetEncryptedNetworkkeyResponseHandler(this.vertx, accessPoint, newAccessPoint, callerId, requestId);  
			final PersistenceAccessPointCommandDTO commandDTO = new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA, accessPoint.getID());
			this.vertx.eventBus().send("persistence.hmip", commandDTO.toJson(), responseHandler);
		} else {
			// Send error notification back
			final AccessPointExchangeNotificationDTO notification = new AccessPointExchangeNotificationDTO(accessPoint.getID(), callerId, requestId, BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED, newAccessPoint.getID());
			this.sendBackendResponseObject(notification.toJson());
		}
	}
	
	/**
	 * Handles the "access point blacklist add" command.
	 * 
	 * @param callerId The caller ID of the message.
	 * @param requestId The request ID of the message.
	 * @param accessPoint The access point.
	 * @param reasonParameter An optional parameter string. 
	 */
	public void handleBlackListAddCommand(final String callerId, final int requestId, final ShareableHMIPAccessPoint accessPoint, final String reasonParameter) {
		// Blacklist the access point
		final ShareableAccessPointBlackListItem blackListItem = new ShareableAccessPointBlackListItem(accessPoint.getID(), System.currentTimeMillis(), 0, ShareableAccessPointBlackListItem.BlackListReason.MIGRATION);
		blackListItem.setReasonData(reasonParameter);
		this.blackListAccessPoints.put(accessPoint.getID(), blackListItem);
		//Disconnect access point and save blacklist to persistence
		final ArrayList<Object> tasks = new ArrayList<>(2);
		tasks.add(new AccessPointDisconnectCommand());
		final PersistenceBaseCommandDTO commandDTO = new PersistenceBaseCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_BLACKLIST);
		tasks.add(new DevicePersistenceCommand(commandDTO.toJson().getMap()));
		final Transaction transaction = new Transaction(tasks, TransactionPriority.AS_SOON_AS_POSSIBLE, callerId, requestId, new ArrayList<>(0));
		final TransactionManager transactionManager = accessPoint.getTransactionManager();
		if (transactionManager.addTransaction(transaction)) {
			this.startTransaction(accessPoint);
		}
	}
	
	/**
	 * Handles the "access point blacklist remove" command.
	 * 
	 * @param callerId The caller ID of the message.
	 * @param requestId The request ID of the message.
	 * @param accessPoint The access point.
	 */
	public void handleBlackListRemoveCommand(final String callerId, final int requestId, final ShareableHMIPAccessPoint accessPoint) {
		// Un-blacklist the access point
		this.blackListAccessPoints.remove(accessPoint.getID());
		// Notification
		final AccessPointNotificationDTO notification = new AccessPointNotificationDTO(accessPoint.getID(), callerId, requestId, BackendNotificationType.RESPONSE_ACK);
		this.sendBackendResponseObject(notification.toJson());
		// Save black list to persistence 
		final ArrayList<Object> tasks = new ArrayList<>(1);
		final PersistenceBaseCommandDTO commandDTO = new PersistenceBaseCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_BLACKLIST);
		tasks.add(new DevicePersistenceCommand(commandDTO.toJson().getMap()));
		final Transaction transaction = new Transaction(tasks, TransactionPriority.AS_SOON_AS_POSSIBLE, callerId, requestId, new ArrayList<>(0));
		final TransactionManager transactionManager = accessPoint.getTransactionManager();
		if (transactionManager.addTransaction(transaction)) {
			this.startTransaction(accessPoint);
		}
	}
	
}
