package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.server.core.backend.WrongAccessPointException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

/**
 * Abstract class for subcommand handlers.
 */
public abstract class AbstractSubcommandHandler {
	
	/**
	 * Vertx instance.
	 */
	protected final Vertx vertx;
	
	/**
	 * Constructor.
	 * 
	 * @param vertx Vertx instance.
	 */
	public AbstractSubcommandHandler(final Vertx vertx) {
		this.vertx = vertx;
	}
	
	/**
	 * Get the list of access points.
	 * 
	 * @return The list of access points.
	 */
	protected LocalMap<String, ShareableHMIPAccessPoint> getAccessPoints() {
		final LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = this.vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		return accessPointMap;
	}
	
	/**
	 * Gets a device by its ID.
	 * 
	 * @param accessPoint The access point of the device.
	 * @param deviceID The ID of the device.
	 * @return The corresponding device.
	 * @throws DeviceNotFoundException Thrown if no device with the given ID could be found.
	 * @throws WrongAccessPointException Thrown if there exists a device with the given ID but it does not belong to the access point.
	 */
	@SuppressWarnings("rawtypes")
	protected IDevice getDevice(final ShareableHMIPAccessPoint accessPoint, final String deviceID) throws DeviceNotFoundException, WrongAccessPointException {
		final LocalMap<String, ShareableHMIPDevice> deviceMap = this.vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
		final IDevice device = deviceMap.get(deviceID);
		if (device == null) {
			throw new DeviceNotFoundException();
		} else if (!device.getAccessPoint().getID().equals(accessPoint.getID())) {
			throw new WrongAccessPointException();
		}
		return device;
	}
	
	/**
	 * Create a backend notification message.
	 * 
	 * @param callerID The caller ID of the message.
	 * @param requestID The request ID of the message.
	 * @param notificationType The type of the notification.
	 * @return The created JSON object.
	 */
	protected JsonObject createBackendNotificationMessage(final String callerID, final int requestID, final BackendNotificationType notificationType) {
		return (new BaseNotificationDTO(callerID, requestID, notificationType)).toJson();
	}
	
	/**
	 * Create a backend notification message.
	 * 
	 * @param accessPointID The ID of the access point.
	 * @param callerID The caller ID of the message.
	 * @param requestID The request ID of the message.
	 * @param notificationType The type of the notification.
	 * @return The created JSON object.
	 */
	protected JsonObject createBackendNotificationMessage(final String accessPointID, final String callerID, final int requestID, final BackendNotificationType notificationType) {
		return (new AccessPointNotificationDTO(accessPointID, callerID, requestID, notificationType)).toJson();
	}
	
	/**
	 * Sends a persistence command object.
	 * 
	 * @param jsonObject The payload message.
	 */
	protected void sendPersistenceCommandObject(final JsonObject jsonObject) {
		this.vertx.eventBus().send("persistence.hmip", jsonObject);
	}
	
	/**
	 * Sends a persistence command object. A reply handler can be registered.
	 * 
	 * @param jsonObject The payload message.
	 * @param responseHandler The handler of the response.
	 */
	protected void sendPersistenceCommandObject(final JsonObject jsonObject, final Handler<AsyncResult<Message<JsonObject>>> responseHandler) {
		this.vertx.eventBus().send("persistence.hmip", jsonObject, responseHandler);
	}
	
	/**
	 * Sends a backend response object.
	 * 
	 * @param jsonObject The payload message.
	 */
	protected void sendBackendResponseObject(final JsonObject jsonObject) {
		this.vertx.eventBus().publish("backend.notification.hmip", jsonObject);
	}
	
	/**
	 * Starts a transaction for the given access point.
	 * 
	 * @param accessPoint The access point.
	 */
	protected void startTransaction(final ShareableHMIPAccessPoint accessPoint) {
		this.vertx.eventBus().send("rf.out.hmip", (new StartWorkerDTO(accessPoint.getID())).toJson());
	}

}
