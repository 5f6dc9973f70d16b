/*
 * Answers HTTP requests that carry RPC calls. The whole request body is collected and handed as
 * bytes to a LocalServer on a worker thread. Its result bytes go back as the response, with an XML
 * content type in the configured charset. A failure in the server call is logged and turns into an
 * empty 500 response.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.legacy.communication.rpc.RpcType;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.IRequestResponseProcessor;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.IRpcHandler;
import de.eq3.cbcs.legacy.communication.rpc.internal.transport.local.LocalServer;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServerRequest;

/**
 * Serves RPC calls posted to a Vert.x HTTP server. The services are called off
 * the event loop, as they may block.
 */
public class RpcHttpVertxHandler implements Handler<HttpServerRequest> {
	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(RpcHttpVertxHandler.class);

	private final LocalServer server;
	private final String contentType;

	public RpcHttpVertxHandler(RpcType type, IRequestResponseProcessor processor, IRpcHandler handler, String charset) {
		// The charset passed to the LocalServer is the same one named in the Content-Type header
		// built below.
		this.server = new LocalServer(processor, handler, charset);
		this.contentType = "text/xml; charset=" + charset;
	}

	@Override
	public void handle(final HttpServerRequest request) {
		// bodyHandler fires once the whole body has arrived. executeBlocking with ordered set to
		// false lets calls from the same context run in parallel on worker threads. The result
		// handler then runs back on that context to write the response.
		request.bodyHandler(body -> Vertx.currentContext().<byte[]> executeBlocking(
				promise -> {
					try {
						promise.complete(server.handle(body.getBytes()));
					} catch (Exception e) {
						promise.fail(e);
					}
				}, false, result -> {
					if (result.succeeded()) {
						request.response().putHeader("Content-Type", contentType).end(Buffer.buffer(result.result()));
					} else {
						logger.warn("RPC request failed", result.cause());
						request.response().setStatusCode(500).end();
					}
				}));
	}
}
