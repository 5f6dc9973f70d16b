package standin.keyserver;

import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.json.JsonObject;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the key server (a vendor server, the "Frontend Server" of the log texts): HTTP on 127.0.0.1,
 * answering {@code POST /ccm/gateway} as KeyServerOperation asks it. It checks the joining device's MIC with the
 * device's key and the network key's MIC with the access point's key ({@link DeviceKeys}), decrypts the network key
 * and encrypts it again for the joining device under a new key-server nonce as long as the access point's: the reply
 * is {@code jdEncNWK}, {@code jdEncNWKMIC} and {@code nonceKS} in hex. A request lacking a field gets HTTP 400, one
 * failing a check HTTP 403, each with {@code {"error": ...}} and none of the keys.
 * Start: {@code java -cp <target/classes and the dependencies> standin.keyserver.KeyServer <port>}.
 */
public class KeyServer {

	private static final String[] FIELDS = { "accessPointID", "accessPointNonce", "joiningDeviceID", "joiningDeviceNonce",
			"joiningDeviceMIC", "networkKeyEncrypted", "networkKeyMIC", "joiningDeviceFirmwareVersion" };

	private final SecureRandom random = new SecureRandom();

	private final Vertx vertx = Vertx.vertx();

	private final HttpServer server;

	/**
	 * Starts the key server on 127.0.0.1 and the port, and waits until it listens.
	 */
	public KeyServer(int port) throws Exception {
		CompletableFuture<HttpServer> listening = new CompletableFuture<>();
		vertx.createHttpServer().requestHandler(this::handle).listen(port, "127.0.0.1", result -> {
			if (result.succeeded()) {
				listening.complete(result.result());
			} else {
				listening.completeExceptionally(result.cause());
			}
		});
		server = listening.get(10, TimeUnit.SECONDS);
	}

	public static void main(String[] args) throws Exception {
		new KeyServer(Integer.parseInt(args[0]));
		System.out.println("key server on 127.0.0.1:" + args[0]);
	}

	public void close() {
		server.close();
		vertx.close();
	}

	private void handle(HttpServerRequest request) {
		if (request.method() != HttpMethod.POST || !"/ccm/gateway".equals(request.path())) {
			request.response().setStatusCode(404).end();
			return;
		}
		request.bodyHandler(body -> {
			JsonObject reply;
			try {
				reply = answer(new JsonObject(body.toString()));
			} catch (RuntimeException e) {
				reply = new JsonObject().put("error", "bad request: " + e.getMessage()).put("status", 400);
			}
			request.response().setStatusCode(reply.getInteger("status", 200)).putHeader("Content-Type", "application/json")
					.end(reply.encode());
		});
	}

	private JsonObject answer(JsonObject request) {
		for (String field : FIELDS) {
			if (request.getValue(field) == null) {
				return new JsonObject().put("error", "missing " + field).put("status", 400);
			}
		}
		byte[] apKey = DeviceKeys.key(ByteArrayUtils.getBytes(request.getString("accessPointID")));
		byte[] jdID = bytes(request, "joiningDeviceID");
		byte[] jdKey = DeviceKeys.key(jdID);
		byte[] apNonce = bytes(request, "accessPointNonce");
		byte[] networkKeyEncrypted = bytes(request, "networkKeyEncrypted");
		if (!Arrays.equals(bytes(request, "joiningDeviceMIC"), DeviceKeys.mic(jdKey, jdID, bytes(request, "joiningDeviceNonce")))) {
			return new JsonObject().put("error", "joining device not authentic").put("status", 403);
		} else if (!Arrays.equals(bytes(request, "networkKeyMIC"), DeviceKeys.mic(apKey, networkKeyEncrypted))) {
			return new JsonObject().put("error", "network key not authentic").put("status", 403);
		}
		byte[] networkKey = DeviceKeys.crypt(apKey, apNonce, networkKeyEncrypted);
		byte[] nonceKS = new byte[apNonce.length];
		random.nextBytes(nonceKS);
		byte[] jdEncNWK = DeviceKeys.crypt(jdKey, nonceKS, networkKey);
		return new JsonObject().put("jdEncNWK", ByteArrayUtils.getHexString(jdEncNWK))
				.put("jdEncNWKMIC", ByteArrayUtils.getHexString(DeviceKeys.mic(jdKey, jdEncNWK)))
				.put("nonceKS", ByteArrayUtils.getHexString(nonceKS));
	}

	private static byte[] bytes(JsonObject request, String field) {
		return ByteArrayUtils.getBytes(request.getString(field));
	}
}
