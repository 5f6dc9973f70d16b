/*
 * Encodes and decodes XML-RPC envelopes on streams. Writing goes through XmlRpcSerializer, which
 * adds the XML declaration and closes any elements still open. Reading goes through XmlRpcParser,
 * which yields strings, numbers, booleans, RpcStruct, Object[] or null. The IFieldAccess given at
 * construction is used by the serializer when writing, converts decoded values to the types
 * callers want, and travels inside each RpcRequest.
 */
package de.eq3.cbcs.legacy.communication.rpc.internal.format.xml;

import de.eq3.cbcs.legacy.communication.rpc.RpcFault;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.IRequestResponseProcessor;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.RpcRequest;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.IFieldAccess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * XML-RPC envelopes: methodCall, methodResponse with one param or a fault
 * struct (faultCode, faultString).
 */
public class XmlRequestResponseProcessor implements IRequestResponseProcessor {
	private final IFieldAccess fieldAccess;

	public XmlRequestResponseProcessor(IFieldAccess fieldAccess) {
		this.fieldAccess = fieldAccess;
	}

	@Override
	public void writeRequest(OutputStream out, String methodName, Object[] params, String charset) throws IOException {
		try {
			XmlRpcSerializer serializer = new XmlRpcSerializer(out, fieldAccess, charset);
			XMLStreamWriter writer = serializer.getWriter();
			writer.writeStartElement("methodCall");
			serializer.writeText("methodName", methodName);
			writer.writeStartElement("params");
			// A null params array is written as an empty params element.
			for (Object param : params != null ? params : new Object[0]) {
				writer.writeStartElement("param");
				serializer.writeValue(param);
				writer.writeEndElement();
			}
			// Closing the serializer ends the document, which writes the end tags of params and
			// methodCall that are still open here.
			serializer.close();
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Object readResponse(InputStream in, Type type, String charset) throws IOException {
		XMLStreamReader reader = XmlRpcParser.open(in, charset);
		Object value;
		try {
			if (!reader.getLocalName().equals("methodResponse")) {
				throw new IOException("No methodResponse: " + reader.getLocalName());
			}
			// nextTag moves to params for a normal answer or to fault for an error. A normal
			// answer has one more level, param, before its value.
			reader.nextTag();
			boolean fault = reader.getLocalName().equals("fault");
			if (!fault) {
				XmlRpcParser.expect(reader, XMLStreamConstants.START_ELEMENT, "param");
			}
			XmlRpcParser.expect(reader, XMLStreamConstants.START_ELEMENT, "value");
			value = XmlRpcParser.readValue(reader);
			if (fault) {
				Map<?, ?> struct = (Map<?, ?>) value;
				Object code = struct.get("faultCode");
				// A faultCode that is not an Integer becomes GENERIC_ERROR, -1. RpcFault is a
				// RuntimeException, so it passes the catch below unwrapped. A fault value that is
				// not a map fails the cast and is reported as an invalid response.
				throw new RpcFault(code instanceof Integer ? (Integer) code : RpcFault.GENERIC_ERROR,
						String.valueOf(struct.get("faultString")));
			}
		} catch (XMLStreamException | ClassCastException e) {
			throw new IOException("Invalid XML-RPC response", e);
		}
		// For a void or Void result type the decoded value is dropped and null is returned without
		// calling convert.
		return type == void.class || type == Void.class ? null : fieldAccess.convert(value, type);
	}

	@Override
	public RpcRequest readRequest(InputStream in, String charset) throws IOException {
		XMLStreamReader reader = XmlRpcParser.open(in, charset);
		try {
			if (!reader.getLocalName().equals("methodCall")) {
				throw new IOException("No methodCall: " + reader.getLocalName());
			}
			XmlRpcParser.expect(reader, XMLStreamConstants.START_ELEMENT, "methodName");
			String methodName = reader.getElementText().trim();
			List<Object> params = new ArrayList<>();
			// After methodName the next tag is either the start of params or the end of
			// methodCall. Only the start of params leads into the loop, so a call without params
			// has no parameters.
			if (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
				// Each turn enters one param and reads its value, with readValue stopping on the
				// value end tag. It then steps onto the param end tag, so the next nextTag lands
				// on the following param or on the end of params.
				while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
					XmlRpcParser.expect(reader, XMLStreamConstants.START_ELEMENT, "value");
					params.add(XmlRpcParser.readValue(reader));
					reader.nextTag();
				}
			}
			return new RpcRequest(methodName, params.toArray(), fieldAccess);
		} catch (XMLStreamException e) {
			throw new IOException("Invalid XML-RPC request", e);
		}
	}

	@Override
	public void writeResponse(OutputStream out, Object result, String charset) throws IOException {
		writeResponse(out, "params", result, charset);
	}

	@Override
	public void writeFault(OutputStream out, int code, String message, String charset) throws IOException {
		RpcStruct fault = new RpcStruct();
		fault.put("faultCode", code);
		fault.put("faultString", message);
		writeResponse(out, "fault", fault, charset);
	}

	@Override
	public IFieldAccess getFieldAccess() {
		return fieldAccess;
	}

	/** Writes a methodResponse holding the value in params/param, or in fault. */
	private void writeResponse(OutputStream out, String kind, Object value, String charset) throws IOException {
		try {
			XmlRpcSerializer serializer = new XmlRpcSerializer(out, fieldAccess, charset);
			XMLStreamWriter writer = serializer.getWriter();
			writer.writeStartElement("methodResponse");
			writer.writeStartElement(kind);
			if (kind.equals("params")) {
				writer.writeStartElement("param");
			}
			serializer.writeValue(value);
			serializer.close();
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}
}
