/*
 * Writes Java values as XML-RPC value elements through a StAX writer, and the constructor already
 * emits the XML declaration. XmlRequestResponseProcessor uses getWriter and writeText to build the
 * envelope around values written by writeValue. writeContent picks the element from the value's
 * runtime type. It recurses for struct members, array entries and collections, and for other
 * objects it writes whatever IFieldAccess.toStruct returns.
 */
package de.eq3.cbcs.legacy.communication.rpc.internal.format.xml;

import de.eq3.cbcs.legacy.communication.rpc.IObjectSerializer;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.IFieldAccess;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes objects as XML-RPC values: Integer, Short and Byte as i4, Boolean as
 * boolean, other numbers as double, maps as struct, arrays and collections as
 * array, null as an empty value, other objects as struct of their fields. The
 * document starts with the XML declaration of the charset.
 */
public class XmlRpcSerializer implements IObjectSerializer {
	private static final XMLOutputFactory FACTORY = XMLOutputFactory.newInstance();

	private final XMLStreamWriter writer;
	private final IFieldAccess fieldAccess;

	public XmlRpcSerializer(OutputStream out, IFieldAccess fieldAccess, String charset) throws XMLStreamException {
		this.writer = FACTORY.createXMLStreamWriter(out, charset);
		this.fieldAccess = fieldAccess;
		writer.writeStartDocument(charset, "1.0");
	}

	@Override
	public void writeObject(Object object) throws IOException {
		try {
			writeValue(object);
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}

	XMLStreamWriter getWriter() {
		return writer;
	}

	@Override
	public void flush() throws IOException {
		try {
			writer.flush();
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}

	/** Ends the document, closing the open elements; the stream stays open. */
	@Override
	public void close() throws IOException {
		try {
			// writeEndDocument writes end tags for every element still open, which lets callers
			// leave the envelope elements unclosed.
			writer.writeEndDocument();
			writer.close();
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}

	void writeValue(Object value) throws XMLStreamException {
		writer.writeStartElement("value");
		writeContent(value);
		writer.writeEndElement();
	}

	private void writeContent(Object value) throws XMLStreamException {
		if (value instanceof String) {
			writeText("string", (String) value);
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			writeText("i4", value.toString());
		} else if (value instanceof Boolean) {
			writeText("boolean", (Boolean) value ? "1" : "0");
		} else if (value instanceof Number) {
			// toPlainString avoids exponent notation. A Double of 1.0E10 is written as
			// 10000000000, and a Long of 5 as 5.
			writeText("double", new BigDecimal(value.toString()).toPlainString());
		} else if (value instanceof Map) {
			writer.writeStartElement("struct");
			for (Map.Entry<?, ?> member : ((Map<?, ?>) value).entrySet()) {
				writer.writeStartElement("member");
				// Keys are written through String.valueOf, so a non-string key such as 3 becomes
				// the name "3".
				writeText("name", String.valueOf(member.getKey()));
				writeValue(member.getValue());
				writer.writeEndElement();
			}
			writer.writeEndElement();
		} else if (value instanceof Collection) {
			writeContent(((Collection<?>) value).toArray());
		} else if (value != null && value.getClass().isArray()) {
			writer.writeStartElement("array");
			writer.writeStartElement("data");
			for (int i = 0; i < Array.getLength(value); i++) {
				writeValue(Array.get(value, i));
			}
			writer.writeEndElement();
			writer.writeEndElement();
		} else if (value != null) {
			writeContent(fieldAccess.toStruct(value));
		}
	}

	void writeText(String name, String text) throws XMLStreamException {
		writer.writeStartElement(name);
		writer.writeCharacters(text);
		writer.writeEndElement();
	}
}
