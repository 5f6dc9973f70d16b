package de.eq3.cbcs.legacy.communication.rpc.internal.transport;

import java.io.IOException;

/**
 * Sends an encoded request and returns the encoded response.
 */
public interface IRpcTransport {
	byte[] call(byte[] request) throws IOException;
}
