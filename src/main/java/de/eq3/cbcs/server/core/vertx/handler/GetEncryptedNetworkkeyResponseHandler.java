/*
 * Finishes an access point exchange by moving devices, key data and identity data from an old
 * access point to a new one, then reports the result on "backend.notification.hmip". handle takes
 * the stored encrypted network key and the new AP's exchange metadata, builds a key server request
 * and runs KeyServerOperation with this object as observer. update checks the reply, overwrites
 * the key fields and calls handleNetworkKeyExchange. That method sends persistence commands whose
 * replies persistenceResponseHandler counts before it publishes success. Each failure path calls
 * sendBackendNAKResponseObject, and both success and rejection clear the two APs from the shared
 * blacklist.
 */
package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.devicemanagement.HMIPAccessPoint;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;
import de.eq3.cbcs.server.core.devicemanagement.ShareableAccessPointBlackListItem;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointNetworkKeyExchangeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.keyserver.AccessPointExchangeMetaData;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerOperation;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerReplyAndInclusionDataContainer;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointExchangeNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Handler for the encrypted network key DTO.
 * 
 * This Handler is created whenever a getEncrypted network key
 * DTO is requested. It calls the Keyserver operation and moves
 * the devices of the old AP to the new one afterwards
 */
public class GetEncryptedNetworkkeyResponseHandler  implements 
	Handler<AsyncResult<Message<JsonObject>>>, Observer {

	/**
	 * Vertx application context
	 */
	private final Vertx vertx;
	
	/**
	 * Supplies the devices, address, first-connect timestamp and security counter offset; it is
	 * then deleted from persistence and removed from the shared access point map.
	 */
	private final HMIPAccessPoint oldAccessPoint;
	
	private final HMIPAccessPoint newAccessPoint;
	
	/**
	 * callerID and requestID are copied into both the success and the rejection notification, so
	 * the requester can match the reply.
	 */
	private final String callerID;
	
	private final int requestID;
	
	/**
	 * Set in handle from the persistence reply; update and handleNetworkKeyExchange(true) need
	 * handle to have run first, since otherwise this is still null.
	 */
	private EncryptedNetworkKey encryptedNetworkKey;
	
	/**
	 * Map that holds the AP exchange data
	 */
	private final LocalMap<String, AccessPointExchangeMetaData> accessPointExchangeMetadatas;
	
	/**
	 * Map that holds the blacklisted AP that cannot be used for 
	 * other ops temporarily
	 */
	private final LocalMap<String, ShareableAccessPointBlackListItem> blackListAccessPoints;
	
	/**
	 * Counts every persistence reply, whether it failed or succeeded.
	 */
	private int persistenceCounter = 0;
	
	/**
	 * Set in handleNetworkKeyExchange before any persistence command is sent.
	 */
	private int expectedPersistenceCounter = 0;
	
	/**
	 * Makes sure the rejection is published only once when several replies fail, and blocks the
	 * success notification afterwards.
	 */
	private boolean persistenceFailed = false;
	
	/**
	 * @param vertx
	 */
	public GetEncryptedNetworkkeyResponseHandler(Vertx vertx, HMIPAccessPoint oldAccessPoint,
			HMIPAccessPoint newAccessPoint, String callerID, int requestID) {
		this.vertx = vertx;
		
		this.oldAccessPoint = oldAccessPoint;
		this.newAccessPoint = newAccessPoint;
		this.callerID = callerID;
		this.requestID = requestID;
		
		accessPointExchangeMetadatas = vertx.sharedData().
				getLocalMap("server.hmip.core.access.point.exchange.metadata"); 
		blackListAccessPoints = vertx.sharedData().
				getLocalMap("server.hmip.core.access.point.blacklist"); 
	}
	
	/**
	 * Handle the receipt of the encrypted network 
	 * key from the database
	 */
	@Override
	public void handle(AsyncResult<Message<JsonObject>> responseMessage) {
		// A failed key lookup rejects the exchange at once, which also clears both blacklist
		// entries.
		if (responseMessage.failed()) {
			sendBackendNAKResponseObject();
			return;
		}
		AccessPointNetworkKeyExchangeDTO keyExchangeDTO = new AccessPointNetworkKeyExchangeDTO();
		keyExchangeDTO.init(responseMessage.result().body());
		
		this.encryptedNetworkKey = keyExchangeDTO.getEncryptedNetworkKey();
		
		// Without exchange metadata for the new AP there is no nonce or MIC for the request, so
		// the exchange is rejected.
		if(accessPointExchangeMetadatas.get(newAccessPoint.getID()) != null) {
			AccessPointExchangeMetaData exchangeMetaData = 
					accessPointExchangeMetadatas.get(newAccessPoint.getID());
		
			// The new AP id, converted to bytes, goes into the joining-device position; the
			// trailing arguments are fixed constants.
			InclusionKeyServerRequestDTO requestDTO = new InclusionKeyServerRequestDTO(oldAccessPoint.getID(),
				ByteArrayUtils.getBytes(newAccessPoint.getID()), exchangeMetaData.getNonce(), 
				exchangeMetaData.getMic(), 
				this.encryptedNetworkKey.getMicNwk2(), this.encryptedNetworkKey.getEncNwk2(), 
				this.encryptedNetworkKey.getMicNwk(), this.encryptedNetworkKey.getOtk(), 
				this.encryptedNetworkKey.getNonceNwk2(), 
				new byte[3], new byte[3], (byte)0x00, 0, 1);
			
			// Registering this as observer is what makes update receive the key server result.
			KeyServerOperation keyServerOperation = new KeyServerOperation(this.vertx, this);
			
			// The arguments are read back from requestDTO, and the DTO itself is passed last.
			keyServerOperation.execute(requestDTO.getAccessPointId(), requestDTO.getAccessPointNonce(), requestDTO.getJoiningDeviceSgtin(), 
					requestDTO.getJoiningDeviceNonce(), requestDTO.getJoiningDeviceMic(), requestDTO.getEncryptedNetworkKey(), 
					    requestDTO.getNetworkKeyMic(), requestDTO.getManufacturerFirmwareVersion(), requestDTO);
		}
		else {
			sendBackendNAKResponseObject();
		}
	}

	/**
	 * Executed after the Keyserver logic is run through.
	 * 
	 * This method might be called without results if errors occur, therefore the 
	 * results have to be checked for null again
	 */
	@Override
	public void update(Observable o, Object arg) {
		// The argument is cast unchecked, so update expects a
		// KeyServerReplyAndInclusionDataContainer.
		KeyServerReplyAndInclusionDataContainer container = 
				(KeyServerReplyAndInclusionDataContainer)arg;
		
		JsonObject keyServerReply = container.getKeyServerReply();
		
		// The flag is ORed with a null check for each of the three reply fields; if any one of
		// them is missing, the exchange is rejected.
		boolean keysMissing = false;
		
		/*
		 * Check if the calculated keys have been returned 
		 */
		keysMissing = keysMissing | keyServerReply.getString("jdEncNWK") == null;
		keysMissing = keysMissing | keyServerReply.getString("jdEncNWKMIC") == null;
		keysMissing = keysMissing | keyServerReply.getString("nonceKS") == null;
		
		/*
		 * Something went wrong
		 */
		if(keysMissing) {
			sendBackendNAKResponseObject();
		}
		else {
			byte[] jdEncNWK = ByteArrayUtils.getBytes(keyServerReply.getString("jdEncNWK"));
			byte[] jdEncNWKMIC = ByteArrayUtils.getBytes(keyServerReply.getString("jdEncNWKMIC"));
			byte[] nonceKS = ByteArrayUtils.getBytes(keyServerReply.getString("nonceKS"));
			
			// The state is set on the in-memory AP before its save command is sent in
			// handleNetworkKeyExchange.
			this.newAccessPoint.setNwkExchangeState(AccessPointNetworkKeyExchangeState.RESTORE_NEEDED);
			
			/*
			 * set the encrypted keys
			 */
			this.encryptedNetworkKey.setEncNwk2(jdEncNWK);
			// These replace the NWK2 values loaded in handle, so the key stored next carries the
			// key server output.
			this.encryptedNetworkKey.setMicNwk2(jdEncNWKMIC);
			this.encryptedNetworkKey.setNonceNwk2(nonceKS);
			
			// true adds the updated network key to the saves.
			handleNetworkKeyExchange(true);
		}
	}
	
	/**
	 * Performs the necessary steps to store all devices
	 * and the network key exchange date within the database
	 */
	public void handleNetworkKeyExchange(boolean storeEncryptedNetworkKey) {
		/*
		 * number of persistence replies expected before
		 * the exchange is reported as successful
		 */
		this.expectedPersistenceCounter = storeEncryptedNetworkKey ? 1 : 0;
		//one for each device, one for the old AP and one for the new one
		this.expectedPersistenceCounter += oldAccessPoint.getDeviceMap().size(); 
		// Worked example: an old AP with 3 devices and storeEncryptedNetworkKey true gives 1 + 3 +
		// 2 = 6 expected replies.
		this.expectedPersistenceCounter += 2; 
		
		if(storeEncryptedNetworkKey) {
			/*
			 * store network key
			 */
			PersistenceAccessPointNetworkKeyExchangeCommandDTO storeKeyCommandDTO = 
					new PersistenceAccessPointNetworkKeyExchangeCommandDTO(
							PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA,			
							newAccessPoint.getID(), new AccessPointNetworkKeyExchangeDTO(encryptedNetworkKey));
			
			// Every command in this method shares persistenceResponseHandler, which is what lets
			// the counter cover them all.
			vertx.eventBus().send("persistence.hmip", 
					storeKeyCommandDTO.toJson(), persistenceResponseHandler);
		}
		
		// Iterating a copy lets the loop remove entries from the old AP's device map while it
		// walks the devices.
		List<HMIPDevice> devices = new ArrayList<HMIPDevice>(oldAccessPoint.getDeviceMap().values());
		for(HMIPDevice device : devices) {
			// Each device is removed by its address, then attached to the new AP and saved on its
			// own.
			oldAccessPoint.getDeviceMap().remove(device.getAddress());
			newAccessPoint.addDevice(device);
			
			PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO(
					PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID());
			
			vertx.eventBus().send("persistence.hmip", 
					commandDTO.toJson(), persistenceResponseHandler);
		}
		// Address, first-connect timestamp and security counter offset are copied onto the new AP
		// before its save command is sent.
		this.newAccessPoint.setAddress(this.oldAccessPoint.getAddress());
		this.newAccessPoint.setFirstConnectTimestamp(this.oldAccessPoint.getFirstConnectTimestamp());
		this.newAccessPoint.setSecurityCounterOffset(this.oldAccessPoint.getSecurityCounterOffset());
		
		PersistenceAccessPointCommandDTO saveCommandDTO = new PersistenceAccessPointCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT, newAccessPoint.getID());
		/*
		 * new accesspoint with the old one's devices is saved
		 */
		vertx.eventBus().send("persistence.hmip", 
				saveCommandDTO.toJson(), persistenceResponseHandler);
		
		/*
		 * finally - the old access point is deleted 
		 */
		PersistenceAccessPointCommandDTO deleteCommandDTO = new PersistenceAccessPointCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_ACESS_POINT, oldAccessPoint.getID());
		vertx.eventBus().send("persistence.hmip", deleteCommandDTO.toJson(), 
				persistenceResponseHandler);
		
		LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = 
				vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		
		// The old AP leaves the shared access point map at once, without waiting for the
		// persistence replies.
		accessPointMap.remove(oldAccessPoint.getID());
	}
	
	/**
	 * Handler that receives the replies for the persistence actions
	 * Contains the removal of the ap from the blacklist
	 */
	private Handler<AsyncResult<Message<JsonObject>>> persistenceResponseHandler =
			new Handler<AsyncResult<Message<JsonObject>>>() {

		@Override
		public void handle(AsyncResult<Message<JsonObject>> event) {
			// Only the first failed reply publishes a rejection.
			if (event.failed() && !persistenceFailed) {
				persistenceFailed = true;
				sendBackendNAKResponseObject();
			}
			// Failed replies count too, so the counter still rises after a failure, but success is
			// never published.
			persistenceCounter++;
			
			// Example with 6 expected: the sixth reply publishes success if none failed; >= means
			// extra replies would publish again.
			if(!persistenceFailed && persistenceCounter >= expectedPersistenceCounter) {
				AccessPointExchangeNotificationDTO notification = new AccessPointExchangeNotificationDTO(oldAccessPoint.getID(), 
						callerID, requestID, BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_SUCCESSFULL, 
						newAccessPoint.getID());
				
				vertx.eventBus().publish("backend.notification.hmip", 
						notification.toJson());
				
				/* 
				 * Remove APs from blacklist
				 */
				if(blackListAccessPoints.get(oldAccessPoint.getID()) != null) {
					if(blackListAccessPoints.get(oldAccessPoint.getID()).getTimerId() != 0L) {
						vertx.cancelTimer(
								blackListAccessPoints.get(oldAccessPoint.getID()).getTimerId());
					}
					
					blackListAccessPoints.remove(oldAccessPoint.getID());
				}
				
				if(blackListAccessPoints.get(newAccessPoint.getID()) != null) {
					if(blackListAccessPoints.get(newAccessPoint.getID()).getTimerId() != 0L) {
						vertx.cancelTimer(
								blackListAccessPoints.get(newAccessPoint.getID()).getTimerId());
					}
					
					blackListAccessPoints.remove(newAccessPoint.getID());
				}
			}
			
		}
	};
	
	/**
	 * Clears both blacklist entries the same way as the success path, then publishes a REJECTED
	 * notification; called from handle, update and the persistence reply handler.
	 */
	private void sendBackendNAKResponseObject() {
		/*
		 * Remove APs from blacklist
		 */
		if(blackListAccessPoints.get(oldAccessPoint.getID()) != null) {
			if(blackListAccessPoints.get(oldAccessPoint.getID()).getTimerId() != 0L) {
				vertx.cancelTimer(
						blackListAccessPoints.get(oldAccessPoint.getID()).getTimerId());
			}
			
			blackListAccessPoints.remove(oldAccessPoint.getID());
		}
		
		if(blackListAccessPoints.get(newAccessPoint.getID()) != null) {
			if(blackListAccessPoints.get(newAccessPoint.getID()).getTimerId() != 0L) {
				vertx.cancelTimer(
						blackListAccessPoints.get(newAccessPoint.getID()).getTimerId());
			}
			
			blackListAccessPoints.remove(newAccessPoint.getID());
		}
		
		/*
		 * Send information that exchange failed to backend
		 * client
		 */
		AccessPointExchangeNotificationDTO notification = new AccessPointExchangeNotificationDTO(oldAccessPoint.getID(), 
				callerID, requestID, BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED, 
				newAccessPoint.getID());
		// publish delivers the notification to every consumer registered on this address.
		vertx.eventBus().publish("backend.notification.hmip", 
				notification.toJson());
	}

}
