package de.eq3.cbcs.legacy.communication.rpc.internal.transport.local;

import de.eq3.cbcs.legacy.communication.rpc.internal.transport.IRpcTransport;

import java.io.IOException;

/**
 * Hands requests to a {@link LocalServer} in the same JVM.
 */
public class LocalTransport implements IRpcTransport {
	private final LocalServer server;

	public LocalTransport(LocalServer server) {
		this.server = server;
	}

	@Override
	public byte[] call(byte[] request) throws IOException {
		return server.handle(request);
	}
}
