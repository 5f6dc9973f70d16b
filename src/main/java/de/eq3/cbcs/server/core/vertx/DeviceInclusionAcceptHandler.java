/*
 * Processes key server answers to device inclusion requests that arrive on the event bus, and
 * turns each answer into transactions on the access point the device is joining. Each message is
 * parsed and matched to an access point in the shared access point map. An accepted device goes to
 * a path that queues an inclusion accept transaction and a route response transaction. A rejected
 * device goes to a path that drops it from the white list, notifies the backend and queues an
 * exclusion if the device is already known. Queued transactions run only after a start request is
 * sent to the RF worker for that access point.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionAcceptFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerResponseDTO;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.INotificationDTO;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

/**
 * Handler for devices which shall be accepted
 *
 */
@WaitForCondition(value = "persistent.data.loaded")
public class DeviceInclusionAcceptHandler extends AbstractVerticle implements Handler<Message<JsonObject>> {

	static IEQ3Logger logger = EQ3LoggerFactory.getLogger(DeviceInclusionAcceptHandler.class); 
	
	@Override
	public void start() throws Exception {
		super.start();
		// Every key server response reaches handle through this consumer, and handle never replies
		// to the sender.
		vertx.eventBus().consumer("keyserver.in.hmip", this);		
	}

	@Override
	public void handle(Message<JsonObject> message) {
		logger.debug("received Message");
		InclusionKeyServerResponseDTO responseDTO = new InclusionKeyServerResponseDTO();
		responseDTO.init(message.body());
		String accessPointID = responseDTO.getAccessPointId();
		LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		ShareableHMIPAccessPoint accessPoint = accessPointMap.get(accessPointID);
		// A response for an access point that is not in the shared map is only logged, so nothing
		// is queued and no notification is sent.
		if (accessPoint != null) {
			if (responseDTO.isAccepted()) {
				handleAcceptedDevice(responseDTO, accessPointID, accessPoint);
			}
			else {
				handleNotAcceptedDevice(responseDTO, accessPointID, accessPoint);				
			}
		}
		else {
			logger.error("AP {}: No AccessPoint found", accessPointID);
		}
	}

	/**
	 * Handle not accepted device
	 */
	private void handleNotAcceptedDevice(InclusionKeyServerResponseDTO responseDTO, final String accessPointID, final ShareableHMIPAccessPoint accessPoint) {
		// The white list entry is keyed by the hex form of the joining device SGTIN. The known
		// device lookup below uses a different field, the hex form of the new address.
		final String deviceId = ByteArrayUtils.getHexString(responseDTO.getJoiningDeviceSgtin());
		// Remove device from inclusion white list
		accessPoint.removeFromInclusionWhiteList(deviceId);
		// send notification to backend
		INotificationDTO notificationDTO = new DeviceNotificationDTO(accessPointID, deviceId, 
								"event", -1, BackendNotificationType.DEVICE_INCLUSION_REJECTED);
		// publish delivers the rejection to every consumer of the notification address, not just
		// one.
		vertx.eventBus().publish("backend.notification.hmip", notificationDTO.toJson());
		byte[] newAdr = responseDTO.getJoiningDeviceNewAddress();
		String jdAddress = ByteArrayUtils.getHexString(newAdr);
		IDevice device = accessPoint.getDevice(jdAddress); // check if device is already known at the access point
		if (device != null) {
			// Known device has to be removed
			TransactionManager transactionManager = accessPoint.getTransactionManager();			
			try {
				// Exclude without forcing the device out
				Transaction transaction = TransactionTaskFactory.createExcludeTransaction(vertx, accessPoint, device, false, "event", -1);
				// The worker is started only when the transaction manager accepts the transaction.
				if (transactionManager.addTransaction(transaction)) {
					startTransaction(accessPointID);	
				}
			} catch (InvalidParameterLengthException ex) {
				logger.trace("AP {}: Device {} rejected could not create transaction for removing", accessPointID, device.getID());
			}
		}
	}

	private void handleAcceptedDevice(InclusionKeyServerResponseDTO responseDTO, String accessPointID, ShareableHMIPAccessPoint accessPoint) {
		byte[] newAdr = responseDTO.getJoiningDeviceNewAddress();
		String jdAddress = ByteArrayUtils.getHexString(newAdr);
		IDevice device = accessPoint.getDevice(jdAddress);
		if (device != null) {
			// Both REINCLUDE states become REINCLUDE_ACCEPTED, and any other state except INCLUDED
			// becomes ACCEPTED. INCLUDED returns early, so a repeated key server answer queues no
			// second accept.
			switch(device.getInclusionState()) {
			case REINCLUDE_ACCEPTED:
			case REINCLUDE_REQUESTED:
				device.setInclusionState(InclusionState.REINCLUDE_ACCEPTED);
				break;
			case INCLUDED:
				logger.trace("AP {}: Device {} already included, maybe duplicated key server requests", accessPoint.getID(), device.getID());
				return;
			default:
				device.setInclusionState(InclusionState.ACCEPTED);
			}
			logger.trace("Accepting device inclusion request");
			if (logger.isDebugEnabled()) {
				logger.debug("AP {}: Inclusion {}: Step 4.0.1 Accept device", accessPoint.getID(), device.getID());								
			}
			TransactionManager transactionManager = accessPoint.getTransactionManager();
			InclusionKeyMode inclusionKeyMode = InclusionKeyMode.VIA_DEVICE_MASTER_KEY;
			// Set key mode from key server response
			if(responseDTO.isLocalKeyMode()) {
				inclusionKeyMode = InclusionKeyMode.VIA_DEVICE_LOCAL_KEY;
			}
			// The counter becomes the four byte MAC sequence number inside the accept frame.
			byte[] newMACSequenceNumber = ByteArrayUtils.getBytes(getNewSecurityCounterOfDevice(device), 4);
			DeviceInclusionAcceptFrame deviceInclusionAcceptFrame;
			deviceInclusionAcceptFrame = new DeviceInclusionAcceptFrame(new byte[3], responseDTO.getJoiningDeviceAddress(), 
					inclusionKeyMode,responseDTO.getKeyServerNonce(),
					responseDTO.getOneTimeKeyMic(), responseDTO.getOneTimeKey(), responseDTO.getJoiningDeviceEncryptedNetworkKey(),
					newAdr, newMACSequenceNumber, responseDTO.getNetworkKeyMic());
			try {
				if(transactionManager.addTransaction(TransactionTaskFactory.createInclusionAcceptTransaction(
						newAdr, responseDTO.getOperationMode(), deviceInclusionAcceptFrame, device,
						"event"))) {
					startTransaction(accessPointID);
					if (logger.isDebugEnabled()) {
						logger.debug("AP {}: Inclusion {}: Step 4.0.2.1 Accept device transaction started", accessPoint.getID(), device.getID());								
					}
				}
				else if (logger.isDebugEnabled()){
					logger.debug("AP {}: Inclusion {}: Step 4.0.2.2 Accept device transaction !idle", accessPoint.getID(), device.getID());												
				}
				// The route response transaction is queued whether or not the accept transaction
				// was taken, and no worker start follows it here. If building the accept
				// transaction throws, neither transaction is queued.
				transactionManager.addTransaction(TransactionTaskFactory.createUnsolicitedRouteResponseTransaction(device, responseDTO.getOperationMode(), "event"));
			} catch (InvalidParameterLengthException e) {
				logger.debug("AP {}: Inclusion {}: Step 4.0.2 Could not initiate InclusionAccept {}", accessPoint.getID(), device.getID(), e.getMessage());
			}
		}
		else {
			logger.error("AP {}: Unknown device. Address={}", accessPoint.getID(), jdAddress);			
		}	
	}
	
	/**
	 * Get a new security counter for a device, derived from the time since its first inclusion and
	 * at least 100 above its last known security counter.
	 * 
	 * @param device the device to get a new security counter for
	 * @return a new security counter to use for communication, when the inclusion will now be performed
	 */
	public static int getNewSecurityCounterOfDevice(IDevice device) {
		// Example: 600,000 ms since first inclusion gives 600000 / 300 + 1 = 2001. With a last
		// counter of 5000 the result is max(2001, 5100) = 5100; with a last counter of 1000 it is
		// 2001.
		long timeDiff = System.currentTimeMillis() - device.getFirstInclusionTimestamp();
		timeDiff = (timeDiff / 300) + 1;
		// Ensure that the counter is above the last known counter of the device
		long value = Math.max(timeDiff, device.getSecurityCounter() + 100);
		// The long result is narrowed to int by truncation before it is returned.
		return (int) value;
	}
	
	private void startTransaction(String accessPointID) {
		// send delivers to one consumer of the RF output address. The DTO carries only the access
		// point ID, so the worker processes whatever that access point's transaction manager
		// holds.
		vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPointID).toJson());		
	}	
}
