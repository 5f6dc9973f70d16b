/*
 * Sends each request as a POST with a text/xml body over a new HttpURLConnection. A status other
 * than 200 becomes an IOException, and a 200 response body is read fully into bytes. The
 * connection is disconnected whether the call succeeds or fails.
 */
package de.eq3.cbcs.legacy.communication.rpc.internal.transport.http;

import de.eq3.cbcs.legacy.communication.rpc.internal.transport.IRpcTransport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.google.common.io.ByteStreams;

/**
 * Posts requests to an HTTP URL (blocking; not for an event loop).
 */
public class HttpTransport implements IRpcTransport {
	/**
	 * Both timeouts are in milliseconds: 10 s to connect, 60 s to read.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 60000;

	private final URL url;

	public HttpTransport(String url) {
		try {
			this.url = new URL(url);
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid URL: " + url, e);
		}
	}

	@Override
	public byte[] call(byte[] request) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml");
			connection.setRequestProperty("User-Agent", "HmIP-Server");
			// Announces the exact body length, so the body is streamed instead of buffered.
			connection.setFixedLengthStreamingMode(request.length);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
			}
			try (InputStream in = connection.getInputStream()) {
				return ByteStreams.toByteArray(in);
			}
		} finally {
			// Runs on failures too, so no connection is left open.
			connection.disconnect();
		}
	}
}
