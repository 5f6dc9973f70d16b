package org.eclipse.smarthome.core.thing.type;

import java.net.URI;

import org.eclipse.smarthome.core.thing.ThingTypeUID;

/**
 * Stand-in for Eclipse SmartHome's ThingTypeBuilder.
 */
public class ThingTypeBuilder {

	private final ThingTypeUID uid;
	private final String label;
	private URI configDescriptionURI;

	private ThingTypeBuilder(ThingTypeUID uid, String label) {
		this.uid = uid;
		this.label = label;
	}

	public static ThingTypeBuilder instance(String bindingId, String thingTypeId, String label) {
		return new ThingTypeBuilder(new ThingTypeUID(bindingId, thingTypeId), label);
	}

	public ThingTypeBuilder withConfigDescriptionURI(URI configDescriptionURI) {
		this.configDescriptionURI = configDescriptionURI;
		return this;
	}

	/**
	 * Builds only bridges; Eclipse SmartHome's builder also has build() for thing types.
	 */
	public BridgeType buildBridge() {
		return new BridgeType(uid, null, label, null, null, null, null, configDescriptionURI);
	}
}
