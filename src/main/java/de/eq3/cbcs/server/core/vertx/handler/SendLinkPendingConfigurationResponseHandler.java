/*
 * Callback for the persistence reply that holds the pending configuration of a link between a
 * device channel and a link partner. A non-empty parameter set is handed to
 * SendLinkConfigurationResponseHandler to be sent to the device. Otherwise this handler answers
 * the caller itself with ACK, or with NAK if the request failed. It then publishes whether the
 * device still has any transmission pending.
 */
package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceConfigurationPendingNotificationDTO;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

/**
 * Handler for the reply of the persistence to a load of a pending link configuration: sends it to
 * the device, or acknowledges when nothing is pending.
 */
public class SendLinkPendingConfigurationResponseHandler implements Handler<AsyncResult<Message<JsonObject>>> {

	private final Vertx vertx;

	private final IDevice device;

	private final LinkPartner linkPartner;

	private final int channelIndex;

	private final ShareableHMIPAccessPoint accessPoint;

	private final String callerID;

	private final int requestID;

	public SendLinkPendingConfigurationResponseHandler(Vertx vertx, IDevice device, LinkPartner linkPartner, int channelIndex, ShareableHMIPAccessPoint accessPoint) {
		// This short form fixes the caller to "pending" and the request ID to -2 for every answer
		// this handler or its successor produces.
		this(vertx, device, linkPartner, channelIndex, accessPoint, "pending", -2);
	}

	public SendLinkPendingConfigurationResponseHandler(Vertx vertx, IDevice device, LinkPartner linkPartner, int channelIndex, ShareableHMIPAccessPoint accessPoint, String callerID, int requestID) {
		this.vertx = vertx;
		this.device = device;
		this.linkPartner = linkPartner;
		this.channelIndex = channelIndex;
		this.accessPoint = accessPoint;
		this.callerID = callerID;
		this.requestID = requestID;
	}

	@Override
	public void handle(AsyncResult<Message<JsonObject>> message) {
		// A failed request gives null parameters, the same as a reply with no body.
		JsonObject parameters = message.succeeded() ? message.result().body() : null;
		// An empty JSON object counts as nothing pending, the same as a failed or null reply, and
		// falls through to the direct answer.
		if (parameters != null && parameters.size() > 0) {
			// The return skips the answer below, so for a non-empty reply this handler publishes
			// nothing itself.
			new SendLinkConfigurationResponseHandler(this.vertx, this.accessPoint, this.device, this.callerID, this.requestID, this.channelIndex, this.linkPartner, parameters.getMap()).sendConfiguration();
			return;
		}
		// Only a failed request gives NAK. For example, a successful reply {} means nothing is
		// pending, so the caller gets ACK, followed by the pending-changed event.
		AccessPointNotificationDTO notification = new AccessPointNotificationDTO(this.accessPoint.getID(), this.callerID, this.requestID, message.failed() ? BackendNotificationType.RESPONSE_NAK : BackendNotificationType.RESPONSE_ACK);
		this.vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
		// isAnyTransmissionPending is read at this moment. It is published as an event with caller
		// "event" and request ID -1, separate from the answer above.
		DeviceConfigurationPendingNotificationDTO configPendingDTO = new DeviceConfigurationPendingNotificationDTO(this.accessPoint.getID(), this.device.getID(), "event", -1,
				BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED, this.device.isAnyTransmissionPending());
		this.vertx.eventBus().publish("backend.notification.hmip", configPendingDTO.toJson());
	}

}
