/*
 * Loads an XML resource from the class path into a DOM with external entity and external DTD
 * loading turned off. It then hands each bridge-type element under the thing-descriptions root to
 * a new BridgeTypeXMLParser, together with the root's bindingId attribute. Parser setup, reading,
 * XPath and I/O errors are rethrown as IllegalArgumentException naming the file.
 */
package de.eq3.eshlight.runtime;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses a thing description XML file from the class path
 * and hands its bridge types to {@link BridgeTypeXMLParser}.
 */
public class ThingDescriptionXMLParser {

	public void parse( String filename ){
	    try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder b = factory.newDocumentBuilder();
			
			Document doc;
			// Try-with-resources closes the stream once the DOM is built; a name not on the class
			// path gives a null stream, which DocumentBuilder.parse rejects with an
			// IllegalArgumentException that is not wrapped below.
			try (InputStream is  = getClass().getClassLoader().getResourceAsStream(filename)) {
				doc = b.parse( is );
			}

			
			XPath xPath =  XPathFactory.newInstance().newXPath();
			
			// The document has at most one thing-descriptions root node
			NodeList nodes = (NodeList) xPath.evaluate("/thing-descriptions", doc.getDocumentElement(),
			        XPathConstants.NODESET);

			for( int i= 0; i<nodes.getLength(); i++){
				Element e = (Element)nodes.item(i);
				
				String bindingId = e.getAttribute("bindingId");
				System.out.println(bindingId);
				
				// getElementsByTagName searches all descendants, not only direct children, so
				// nested bridge-type elements are handed over too, in document order.
				NodeList childNodes = e.getElementsByTagName("bridge-type");					
				int len = childNodes.getLength();
				
				for( int j=0; j< len; j++){
					Element bridgeTypeElement = (Element) childNodes.item(j);
					BridgeTypeXMLParser bridgeTypeXMLParser = new BridgeTypeXMLParser(bridgeTypeElement);
					// Each bridge type gets its own parser instance, and all of them receive the
					// same binding id read from the root.
					bridgeTypeXMLParser.parse(bindingId);
					
				
				}
				
				
			}
			
			
		} catch (ParserConfigurationException | SAXException | IOException | XPathExpressionException e) {
			throw new IllegalArgumentException("Can't parse " + filename, e);
		}
	}
}
