/*
 * Bridges raw HTTP requests to the event bus. The whole request body is collected and placed as
 * binary under legacy.api.data in a JsonObject. That object is sent to the configured address,
 * legacy.api by default, and BasicAPIHttpResponseHandler writes the reply back.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.json.JsonObject;

public class BasicAPIHttpVertxHandler implements Handler<HttpServerRequest> {
	private Vertx vertx;
	private final String eventbusAddress;

	public BasicAPIHttpVertxHandler(Vertx vertx) {
		this(vertx, "legacy.api");
	}

	public BasicAPIHttpVertxHandler(Vertx vertx, String eventbusAddress) {
		this.vertx = vertx;
		this.eventbusAddress = eventbusAddress;
	}

	@Override
	public void handle(final HttpServerRequest request) {
		request.bodyHandler(new Handler<Buffer>() {
			@Override
			public void handle(Buffer buffer) {
				final JsonObject messageData = new JsonObject();
				messageData.put("legacy.api.data", buffer.getBytes());
				// send delivers to a single consumer, and the HTTP response is written only once
				// its reply or failure arrives.
				vertx.eventBus().send(eventbusAddress, messageData, new BasicAPIHttpResponseHandler(request));
			}
		});
	}
}
