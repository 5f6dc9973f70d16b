/*
 * Keeps the bridge type DOM element passed to the constructor. parse takes a binding id and yields
 * a ThingType.
 */
package de.eq3.eshlight.runtime;

import org.eclipse.smarthome.core.thing.type.ThingType;
import org.w3c.dom.Element;

public class BridgeTypeXMLParser {
	

	private Element bridgeTypeElement;

	public BridgeTypeXMLParser(Element bridgeTypeElement) {
		this.bridgeTypeElement=bridgeTypeElement;
	}


	// no parsing is done, always returns null
	public  ThingType parse(String bindingId) {
		return null;
	}

}
