/*
 * Callback for the event bus reply with a stored configuration. It turns the reply into a backend
 * notification published on "backend.notification.hmip". The constructor keeps the access point,
 * device, channel, caller and request IDs of the original request, so the answer carries the same
 * caller and request ID the backend used. A failed request or a null body produces a NAK. Any
 * other body goes out as RESPONSE_CONFIG_DATA.
 */
package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

/**
 * Handler for the reply of the persistence to a load of a stored (link) configuration: sends the
 * configuration to the backend as RESPONSE_CONFIG_DATA.
 */
public class GetConfigurationResponseHandler implements Handler<AsyncResult<Message<JsonObject>>> {

	private final Vertx vertx;

	private final String accessPointID;

	private final String deviceID;

	private final int channelIndex;

	private final String callerID;

	private final int requestID;

	public GetConfigurationResponseHandler(Vertx vertx, String accessPointID, String deviceID, int channelIndex, String callerID, int requestID) {
		this.vertx = vertx;
		this.accessPointID = accessPointID;
		this.deviceID = deviceID;
		this.channelIndex = channelIndex;
		this.callerID = callerID;
		this.requestID = requestID;
	}

	@Override
	public void handle(AsyncResult<Message<JsonObject>> responseMessage) {
		// A failed request, for example a reply timeout, and a successful reply with a null body
		// are treated alike, as no configuration.
		JsonObject configuration = responseMessage.succeeded() ? responseMessage.result().body() : null;
		if (configuration == null) {
			// The NAK still carries callerID and requestID, so the backend can match it to its
			// request.
			AccessPointNotificationDTO notification = new AccessPointNotificationDTO(this.accessPointID, this.callerID, this.requestID, BackendNotificationType.RESPONSE_NAK);
			this.vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
			return;
		}
		// getMap passes the JSON body's entries on as the channel values; an empty object {} still
		// goes out as config data with no entries, not as a NAK.
		DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(this.accessPointID, this.deviceID, this.channelIndex,
				this.callerID, this.requestID, BackendNotificationType.RESPONSE_CONFIG_DATA, configuration.getMap());
		this.vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
	}

}
