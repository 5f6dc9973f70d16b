/*
 * Reads XML-RPC value elements with StAX and leaves the reader on end tags, so callers can step
 * through envelopes with nextTag. open moves to the root, expect checks the next tag, and
 * readValue returns a value's Java form, recursing through readTyped for struct members and array
 * entries.
 */
package de.eq3.cbcs.legacy.communication.rpc.internal.format.xml;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads XML-RPC values: string (also untyped), i4/int, boolean, double,
 * struct, array and nil. DTDs and external entities are refused.
 */
final class XmlRpcParser {
	private static final XMLInputFactory FACTORY = XMLInputFactory.newInstance();

	static {
		FACTORY.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
	}

	private XmlRpcParser() {
	}

	/** Opens the document and moves to its root element. */
	static XMLStreamReader open(InputStream in, String charset) throws IOException {
		try {
			// The stream is decoded with the given charset through an InputStreamReader, so an
			// encoding named in the XML declaration is not what decides the characters.
			XMLStreamReader reader = FACTORY.createXMLStreamReader(new InputStreamReader(in, charset));
			reader.nextTag();
			return reader;
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}

	/** Moves to the next start or end tag and checks its name. */
	static void expect(XMLStreamReader reader, int event, String name) throws XMLStreamException {
		if (reader.nextTag() != event || !reader.getLocalName().equals(name)) {
			throw new XMLStreamException("Expected " + name + " at " + reader.getLocalName(), reader.getLocation());
		}
	}

	/** Reads the value whose start tag the reader is on, up to its end tag. */
	static Object readValue(XMLStreamReader reader) throws XMLStreamException {
		// Text before a typed child is collected but dropped once the child appears. Untyped
		// content such as <value>abc</value> returns "abc", and an empty value returns an empty
		// string.
		StringBuilder text = new StringBuilder();
		while (true) {
			int event = reader.next();
			if (event == XMLStreamConstants.END_ELEMENT) {
				return text.toString();
			} else if (event == XMLStreamConstants.START_ELEMENT) {
				Object value = readTyped(reader);
				// readTyped stops on the typed element's end tag; this step moves on to the end
				// tag of value.
				reader.nextTag();
				return value;
			} else if (reader.hasText()) {
				text.append(reader.getText());
			}
		}
	}

	private static Object readTyped(XMLStreamReader reader) throws XMLStreamException {
		String type = reader.getLocalName();
		switch (type) {
			case "struct":
				RpcStruct struct = new RpcStruct();
				// A member's name and value may come in either order. A repeated name keeps the
				// last value, and a member without a name is stored under a null key.
				while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
					String name = null;
					Object value = null;
					while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
						if (reader.getLocalName().equals("name")) {
							name = reader.getElementText();
						} else {
							value = readValue(reader);
						}
					}
					struct.put(name, value);
				}
				return struct;
			case "array":
				expect(reader, XMLStreamConstants.START_ELEMENT, "data");
				List<Object> values = new ArrayList<>();
				while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
					values.add(readValue(reader));
				}
				reader.nextTag();
				return values.toArray();
			case "nil":
				reader.getElementText();
				return null;
		}
		String text = reader.getElementText();
		try {
			switch (type) {
				case "string":
					return text;
				case "i4":
				case "int":
					return Integer.valueOf(text.trim());
				case "boolean":
					// Only "1" after trimming reads as true, so "0", "true" or any other text
					// reads as false.
					return "1".equals(text.trim());
				case "double":
					return Double.valueOf(text.trim());
				default:
					throw new XMLStreamException("Unsupported value type " + type, reader.getLocation());
			}
		} catch (NumberFormatException e) {
			// Text that does not parse, such as an i4 of "12a" or a number beyond the int range,
			// becomes an XMLStreamException naming the type and the text.
			throw new XMLStreamException("Invalid " + type + " value: " + text, reader.getLocation(), e);
		}
	}
}
