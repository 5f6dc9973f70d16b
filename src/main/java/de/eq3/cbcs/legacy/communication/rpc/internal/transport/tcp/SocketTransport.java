/*
 * Sends each request over a new socket as a hand-built HTTP/1.0 POST and reads until the server
 * closes the stream. It checks that the status line says 200 and that a header end exists, then
 * returns the bytes after the blank line. Otherwise it throws an IOException with up to 80
 * characters of the response.
 */
package de.eq3.cbcs.legacy.communication.rpc.internal.transport.tcp;

import de.eq3.cbcs.legacy.communication.rpc.internal.transport.IRpcTransport;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.google.common.io.ByteStreams;

/**
 * Sends each request as an HTTP/1.0 POST over its own socket and reads the
 * response up to the end of the stream (blocking; not for an event loop).
 */
public class SocketTransport implements IRpcTransport {
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 60000;

	private final String hostname;
	private final int port;

	public SocketTransport(String hostname, int port) {
		this.hostname = hostname;
		this.port = port;
	}

	@Override
	public byte[] call(byte[] request) throws IOException {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(hostname, port), CONNECT_TIMEOUT);
			socket.setSoTimeout(READ_TIMEOUT);
			OutputStream out = socket.getOutputStream();
			// Content-Length counts the request's bytes; the header is pure ASCII.
			out.write(("POST / HTTP/1.0\r\nHost: " + hostname + ":" + port + "\r\nUser-Agent: HmIP-Server\r\n"
					+ "Content-Type: text/xml\r\nContent-Length: " + request.length + "\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII));
			out.write(request);
			out.flush();
			byte[] response = ByteStreams.toByteArray(socket.getInputStream());
			// ISO-8859-1 maps each byte to one char, so char indices found here are valid byte
			// offsets in response.
			String head = new String(response, StandardCharsets.ISO_8859_1);
			int body = head.indexOf("\r\n\r\n");
			// For "HTTP/1.0 200 OK", status[1] is "200"; with no CRLF the index -1 becomes 0,
			// giving a single empty part, so the check fails.
			String[] status = head.substring(0, Math.max(head.indexOf("\r\n"), 0)).split(" ");
			if (body < 0 || status.length < 2 || !status[1].equals("200")) {
				throw new IOException("Invalid HTTP response from " + hostname + ":" + port + ": "
						+ head.substring(0, Math.min(head.length(), 80)));
			}
			// Skips the four bytes of the blank line, so the result starts at the body.
			return Arrays.copyOfRange(response, body + 4, response.length);
		}
	}
}
