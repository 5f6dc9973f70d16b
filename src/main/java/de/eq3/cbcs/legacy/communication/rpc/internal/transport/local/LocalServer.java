/*
 * Serves an encoded request without a network. It decodes the bytes, passes the call to the
 * handler and encodes either the result or a fault. A decode failure answers PARSE_ERROR with the
 * exception message. An RpcFault from the handler or the writer answers with its code and message,
 * and other exceptions propagate.
 */
package de.eq3.cbcs.legacy.communication.rpc.internal.transport.local;

import de.eq3.cbcs.legacy.communication.rpc.RpcFault;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.IRequestResponseProcessor;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.RpcRequest;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.IRpcHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Answers an encoded request with the encoded result or fault of the call.
 */
public class LocalServer {
	private final IRequestResponseProcessor processor;
	private final IRpcHandler handler;
	private final String charset;

	public LocalServer(IRequestResponseProcessor processor, IRpcHandler handler, String charset) {
		this.processor = processor;
		this.handler = handler;
		this.charset = charset;
	}

	public byte[] handle(byte[] request) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		RpcRequest call;
		try {
			call = processor.readRequest(new ByteArrayInputStream(request), charset);
		} catch (IOException e) {
			processor.writeFault(out, RpcFault.PARSE_ERROR, e.getMessage(), charset);
			return out.toByteArray();
		}
		try {
			Object result = handler.invoke(call);
			processor.writeResponse(out, result, charset);
		} catch (RpcFault e) {
			// Drops any partly written response, so the bytes hold only the fault.
			out.reset();
			processor.writeFault(out, e.getCode(), e.getMessage(), charset);
		}
		return out.toByteArray();
	}
}
