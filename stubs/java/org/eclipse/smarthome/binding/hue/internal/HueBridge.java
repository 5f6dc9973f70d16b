package org.eclipse.smarthome.binding.hue.internal;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.google.common.io.ByteStreams;

/**
 * Stand-in for the hue bridge client of the Eclipse SmartHome hue binding: the bridge's REST API
 * ({@code http://<ipAddress>/api}) over HTTP, JSON in and out.
 */
public class HueBridge {

	private static final int TIMEOUT = 5000;

	private final String ip;
	private String userName;

	/**
	 * @param ip the bridge's address, host or host:port
	 */
	public HueBridge(String ip, String userName) {
		this.ip = ip;
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * Registers this application on the bridge (the bridge's link button must have been pressed).
	 *
	 * @return the user name the bridge gave
	 */
	public String link(String deviceType) throws IOException {
		JsonObject success = result(request("POST", "http://" + ip + "/api",
				new JsonObject().put("devicetype", deviceType).encode()));
		userName = success.getString("username");
		return userName;
	}

	/**
	 * @return the bridge's lights by id, each with its name, type and state
	 */
	public JsonObject getLights() throws IOException {
		return new JsonObject(request("GET", "http://" + ip + "/api/" + userName + "/lights", null));
	}

	/**
	 * Sets the state of a light ({@code on}, {@code bri}, {@code hue}, {@code sat}, {@code ct}).
	 */
	public void setLightState(String lightId, JsonObject stateUpdate) throws IOException {
		result(request("PUT", "http://" + ip + "/api/" + userName + "/lights/" + lightId + "/state",
				stateUpdate.encode()));
	}

	/**
	 * @return the first "success" of a reply, an IOException for an "error"
	 */
	private static JsonObject result(String response) throws IOException {
		JsonObject first = new JsonArray(response).getJsonObject(0);
		if (first.containsKey("error")) {
			JsonObject error = first.getJsonObject("error");
			throw new IOException("hue bridge error " + error.getValue("type") + ": " + error.getString("description"));
		}
		return first.getJsonObject("success");
	}

	/**
	 * @return the body of the reply to an HTTP request
	 */
	public static String request(String method, String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.setRequestMethod(method);
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException(method + " " + url + ": HTTP " + connection.getResponseCode());
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
		}
	}
}
