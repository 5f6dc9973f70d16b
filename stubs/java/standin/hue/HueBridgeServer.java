package standin.hue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.common.io.ByteStreams;

/**
 * Stand-in for a Philips hue bridge (a device) and for the vendor's bridge lookup service (a vendor server): HTTP on
 * 127.0.0.1. The lookup service answers {@code GET /api/nupnp} with this bridge (id and address host:port); the bridge
 * serves {@code /description.xml} and its REST API: {@code POST /api} registers a user (the link button is taken as
 * pressed), {@code GET /api/<user>/lights} lists three lights,
 * {@code PUT /api/<user>/lights/<id>/state} sets on, bri, hue, sat and ct of one.
 * Start: {@code java -cp <classpath> standin.hue.HueBridgeServer [port]}; the lookup address to give as the system
 * property {@code Hue.Nupnp.Url} is then {@code http://127.0.0.1:<port>/api/nupnp}.
 */
public class HueBridgeServer implements AutoCloseable {

	public static final String BRIDGE_ID = "001788fffe4a5b6c";

	/** a light of the bridge and its state */
	public static class Lamp {
		public final String name;
		public final String type;
		public boolean on;
		public int bri = 254, hue, sat, ct = 366;

		Lamp(String name, String type) {
			this.name = name;
			this.type = type;
		}

		synchronized JsonObject toJson() {
			JsonObject state = new JsonObject().put("on", on).put("bri", bri).put("hue", hue).put("sat", sat)
					.put("ct", ct).put("reachable", true);
			return new JsonObject().put("name", name).put("type", type).put("state", state);
		}
	}

	public final Map<String, Lamp> lamps = new LinkedHashMap<>();

	private final Set<String> users = ConcurrentHashMap.newKeySet();
	private final HttpServer server;

	/** @param port the HTTP port, 0 for a free one */
	public HueBridgeServer(int port) throws IOException {
		lamps.put("1", new Lamp("Sofa", "Extended color light"));
		lamps.put("2", new Lamp("Esstisch", "Dimmable light"));
		lamps.put("3", new Lamp("Stecker", "On/Off plug-in unit"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		HueBridgeServer bridge = new HueBridgeServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("hue bridge stand-in at 127.0.0.1:" + bridge.getPort() + ", lookup " + bridge.getNupnpUrl());
		Thread.currentThread().join();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getNupnpUrl() {
		return "http://127.0.0.1:" + getPort() + "/api/nupnp";
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
		String body = new String(ByteStreams.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8);
		String reply;
		if (path.length == 2 && path[1].equals("nupnp")) {
			reply = new JsonArray().add(new JsonObject().put("id", BRIDGE_ID).put("internalipaddress",
					"127.0.0.1:" + getPort())).encode();
		} else if (path[0].equals("description.xml")) {
			reply = "<?xml version=\"1.0\"?><root><device><modelName>Philips hue bridge 2015</modelName>"
					+ "<serialNumber>" + BRIDGE_ID.substring(0, 6) + BRIDGE_ID.substring(10) + "</serialNumber></device></root>";
		} else if (path.length == 1 && method.equals("POST")) {
			String user = UUID.randomUUID().toString().replace("-", "");
			users.add(user);
			reply = new JsonArray().add(new JsonObject().put("success", new JsonObject().put("username", user))).encode();
		} else if (path.length < 3 || !users.contains(path[1])) {
			reply = error(1, "/", "unauthorized user");
		} else if (path.length == 3 && path[2].equals("lights")) {
			JsonObject lights = new JsonObject();
			lamps.forEach((id, lamp) -> lights.put(id, lamp.toJson()));
			reply = lights.encode();
		} else if (path.length == 5 && method.equals("PUT") && lamps.containsKey(path[3])) {
			reply = setState(path[3], lamps.get(path[3]), new JsonObject(body));
		} else {
			reply = error(3, exchange.getRequestURI().getPath(), "resource not available");
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String setState(String id, Lamp lamp, JsonObject state) {
		JsonArray reply = new JsonArray();
		synchronized (lamp) {
			for (String key : state.fieldNames()) {
				switch (key) {
				case "on":
					lamp.on = state.getBoolean(key);
					break;
				case "bri":
					lamp.bri = state.getInteger(key);
					break;
				case "hue":
					lamp.hue = state.getInteger(key);
					break;
				case "sat":
					lamp.sat = state.getInteger(key);
					break;
				case "ct":
					lamp.ct = state.getInteger(key);
					break;
				default:
					reply.add(new JsonObject().put("error", new JsonObject().put("type", 6)
							.put("address", "/lights/" + id + "/state/" + key).put("description", "parameter not available")));
					continue;
				}
				reply.add(new JsonObject().put("success", new JsonObject().put("/lights/" + id + "/state/" + key,
						state.getValue(key))));
			}
		}
		return reply.encode();
	}

	private static String error(int type, String address, String description) {
		return new JsonArray().add(new JsonObject().put("error", new JsonObject().put("type", type)
				.put("address", address).put("description", description))).encode();
	}
}
