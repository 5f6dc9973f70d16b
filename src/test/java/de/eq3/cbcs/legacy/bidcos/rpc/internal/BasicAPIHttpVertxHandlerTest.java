/*
 * Checks that BasicAPIHttpVertxHandler hands an HTTP request body to the Vert.x event bus and
 * writes the reply back. Each test starts a server with the handler on a free port and points an
 * HttpTransport at it. One test registers a consumer on legacy.api that answers with a prefix; the
 * other registers none and expects an HTTP 503.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.eq3.cbcs.legacy.communication.rpc.internal.transport.http.HttpTransport;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BasicAPIHttpVertxHandlerTest {
	private Vertx vertx;
	private HttpTransport transport;

	@Before
	public void startServer() throws Exception {
		vertx = Vertx.vertx();
		CompletableFuture<HttpServer> started = new CompletableFuture<>();
		// Port 0 picks a free port, and the transport URL is built from the port actually bound.
		vertx.createHttpServer().requestHandler(new BasicAPIHttpVertxHandler(vertx)).listen(0, "127.0.0.1",
				result -> started.complete(result.result()));
		transport = new HttpTransport("http://127.0.0.1:" + started.get(10, TimeUnit.SECONDS).actualPort() + "/");
	}

	@After
	public void stopVertx() throws Exception {
		CompletableFuture<Void> closed = new CompletableFuture<>();
		vertx.close(result -> closed.complete(null));
		closed.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void bodyGoesToTheLegacyApiAddressAndTheReplyBytesBack() throws Exception {
		vertx.eventBus().<JsonObject> consumer("legacy.api", message -> {
			// Request and reply carry their bytes as binary under the key legacy.api.data.
			// ISO-8859-1 maps each byte to one character, so the ä byte survives decoding and
			// re-encoding.
			String request = new String(message.body().getBinary("legacy.api.data"), StandardCharsets.ISO_8859_1);
			message.reply(new JsonObject().put("legacy.api.data",
					("answer to " + request).getBytes(StandardCharsets.ISO_8859_1)));
		});

		byte[] response = transport.call("<methodCall>\u00e4</methodCall>".getBytes(StandardCharsets.ISO_8859_1));
		// Comparing bytes shows that the body passes both ways without being re-encoded.
		assertArrayEquals("answer to <methodCall>\u00e4</methodCall>".getBytes(StandardCharsets.ISO_8859_1), response);
	}

	@Test
	public void requestWithoutConsumerIsAnsweredWithAnError() throws Exception {
		try {
			transport.call("<methodCall/>".getBytes(StandardCharsets.ISO_8859_1));
			fail();
		} catch (IOException e) {
			// With no consumer on the address, the handler answers 503, and HttpTransport raises
			// that as an IOException whose message starts with the status.
			assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP 503"));
		}
	}
}
