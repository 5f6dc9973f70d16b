/*
 * Converts one object to and from a byte array holding an XML declaration and a single XML-RPC
 * value element, using the charset given at construction. Writing uses XmlRpcSerializer; reading
 * uses XmlRpcParser and then IFieldAccess.convert.
 */
package de.eq3.cbcs.legacy.communication.rpc.internal.format.xml;

import de.eq3.cbcs.legacy.communication.rpc.IObjectMarshaller;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.IFieldAccess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Converts objects to and from XML-RPC value documents (a single
 * &lt;value&gt; element) in memory.
 */
public class XmlRpcObjectMarshaller implements IObjectMarshaller {
	private final IFieldAccess fieldAccess;
	private final String charset;

	public XmlRpcObjectMarshaller(IFieldAccess fieldAccess, String charset) {
		this.fieldAccess = fieldAccess;
		this.charset = charset;
	}

	@Override
	public byte[] marshal(Object object) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the serializer at the end of the try block ends the document before the bytes
		// are taken.
		try (XmlRpcSerializer serializer = new XmlRpcSerializer(out, fieldAccess, charset)) {
			serializer.writeObject(object);
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
		return out.toByteArray();
	}

	@Override
	public <T> T unmarshal(byte[] data, Class<T> type) throws IOException {
		XMLStreamReader reader = XmlRpcParser.open(new ByteArrayInputStream(data), charset);
		try {
			if (!reader.getLocalName().equals("value")) {
				throw new IOException("No value: " + reader.getLocalName());
			}
			@SuppressWarnings("unchecked")
			T value = (T) fieldAccess.convert(XmlRpcParser.readValue(reader), type);
			return value;
		} catch (XMLStreamException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
