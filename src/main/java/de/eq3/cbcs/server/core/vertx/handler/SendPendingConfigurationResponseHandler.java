/*
 * Handles an event-bus reply whose body holds configuration values for one device channel.
 * Non-empty values are handed to a new SendConfigurationResponseHandler and sent. Otherwise it
 * publishes an ACK or NAK for the caller and a notification with the device's current
 * pending-transmission state. Both notifications go to "backend.notification.hmip".
 */
package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceConfigurationPendingNotificationDTO;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

public class SendPendingConfigurationResponseHandler implements Handler<AsyncResult<Message<JsonObject>>> {

	private final Vertx vertx;

	private final int channelIndex;

	private final IDevice device;

	private final ShareableHMIPAccessPoint accessPoint;

	private final String callerID;

	private final int responseID;


	/**
	 * Without a caller, results are reported under the fixed caller ID "pending" and request ID
	 * -2.
	 */
	public SendPendingConfigurationResponseHandler(Vertx vertx, int channelIndex, IDevice device, ShareableHMIPAccessPoint accessPoint) {
		this.vertx = vertx;
		this.channelIndex = channelIndex;
		this.device = device;
		this.accessPoint = accessPoint;
		this.callerID = "pending";
		this.responseID = -2;
	}

	public SendPendingConfigurationResponseHandler(Vertx vertx, int channelIndex, IDevice device, ShareableHMIPAccessPoint accessPoint, String callerID, int responseID) {
		this.vertx = vertx;
		this.channelIndex = channelIndex;
		this.device = device;
		this.accessPoint = accessPoint;
		this.callerID = callerID;
		this.responseID = responseID;
	}

	@Override
	public void handle(AsyncResult<Message<JsonObject>> message) {
		// A failed reply, a null body and an empty object all take the else branch; only a failure
		// is reported as NAK, the other two as ACK.
		JsonObject parameters = message.succeeded() ? message.result().body() : null;
		if (parameters != null && parameters.size() > 0) {
			// The reply map becomes the new parameters directly, and from here that handler's own
			// load, merge and error reporting apply.
			SendConfigurationResponseHandler sendConfigurationResponseHandler = new SendConfigurationResponseHandler(this.vertx, this.accessPoint, this.device, this.callerID, this.responseID, this.channelIndex, parameters.getMap());
			sendConfigurationResponseHandler.sendConfiguration();
		}
		else {
			AccessPointNotificationDTO notification = new AccessPointNotificationDTO(this.accessPoint.getID(), this.callerID, this.responseID, message.failed() ? BackendNotificationType.RESPONSE_NAK : BackendNotificationType.RESPONSE_ACK);
			this.vertx.eventBus().publish("backend.notification.hmip", notification.toJson());

			// Sent in both the ACK and the NAK case, with caller "event", request -1 and
			// isAnyTransmissionPending() as the flag.
			DeviceConfigurationPendingNotificationDTO configPendingDTO = new DeviceConfigurationPendingNotificationDTO(device.getAccessPoint().getID(), device.getID(), "event", -1, BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED, device.isAnyTransmissionPending());
			this.vertx.eventBus().publish("backend.notification.hmip", configPendingDTO.toJson());
		}
	}

}
