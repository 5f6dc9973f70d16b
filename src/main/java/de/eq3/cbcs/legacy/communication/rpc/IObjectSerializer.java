package de.eq3.cbcs.legacy.communication.rpc;

import java.io.Closeable;
import java.io.IOException;

/**
 * Writes objects as RPC values onto a stream.
 */
public interface IObjectSerializer extends Closeable {
	void writeObject(Object object) throws IOException;

	void flush() throws IOException;
}
