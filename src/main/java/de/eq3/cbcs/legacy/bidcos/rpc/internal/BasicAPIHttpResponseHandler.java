/*
 * Completes an HTTP request with the reply to an event-bus message. A failed send, such as one
 * with no consumer or a reply timeout, gives status 503 with an empty body. Otherwise the reply's
 * legacy.api.data bytes become the body, which is empty when that key is absent.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.Message;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;

public class BasicAPIHttpResponseHandler implements Handler<AsyncResult<Message<JsonObject>>> {
	private static final byte[] DEFAULT_DATA = new byte[0];
	private final HttpServerRequest request;

	public BasicAPIHttpResponseHandler(HttpServerRequest request) {
		this.request = request;
	}

	@Override
	public void handle(AsyncResult<Message<JsonObject>> result) {
		if (result.failed()) {
			request.response().setStatusCode(503).end();
			return;
		}
		final Buffer buffer = Buffer.buffer(result.result().body().getBinary("legacy.api.data", DEFAULT_DATA));
		final HttpServerResponse response = request.response();
		response.end(buffer);
	}
}
