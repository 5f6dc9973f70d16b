package de.eq3.cbcs.legacy.communication.rpc.internal.format;

import de.eq3.cbcs.legacy.communication.rpc.RpcFault;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.IFieldAccess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;

/**
 * Codec of the request and response envelopes of one wire format.
 */
public interface IRequestResponseProcessor {
	void writeRequest(OutputStream out, String methodName, Object[] params, String charset) throws IOException;

	/**
	 * Reads a response and converts its value to the given type.
	 * 
	 * @throws RpcFault
	 *             if the response is a fault
	 */
	Object readResponse(InputStream in, Type type, String charset) throws IOException;

	RpcRequest readRequest(InputStream in, String charset) throws IOException;

	void writeResponse(OutputStream out, Object result, String charset) throws IOException;

	void writeFault(OutputStream out, int code, String message, String charset) throws IOException;

	IFieldAccess getFieldAccess();
}
