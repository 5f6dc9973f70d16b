package de.eq3.cbcs.legacy.communication.rpc;

import java.io.IOException;

/**
 * Converts objects to and from RPC value documents.
 */
public interface IObjectMarshaller {
	byte[] marshal(Object object) throws IOException;

	<T> T unmarshal(byte[] data, Class<T> type) throws IOException;
}
