package org.eclipse.smarthome.config.discovery;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.smarthome.core.thing.ThingTypeUID;
import org.eclipse.smarthome.core.thing.ThingUID;

/**
 * Stand-in for Eclipse SmartHome's DiscoveryResultBuilder. The thing type is taken from the thing UID.
 */
public class DiscoveryResultBuilder {

	private final ThingUID thingUID;
	private ThingUID bridgeUID;
	private String label;
	private final Map<String, Object> properties = new HashMap<>();

	private DiscoveryResultBuilder(ThingUID thingUID) {
		this.thingUID = thingUID;
	}

	public static DiscoveryResultBuilder create(ThingUID thingUID) {
		return new DiscoveryResultBuilder(thingUID);
	}

	public DiscoveryResultBuilder withLabel(String label) {
		this.label = label;
		return this;
	}

	public DiscoveryResultBuilder withProperties(Map<String, Object> properties) {
		this.properties.putAll(properties);
		return this;
	}

	public DiscoveryResultBuilder withBridge(ThingUID bridgeUID) {
		this.bridgeUID = bridgeUID;
		return this;
	}

	public DiscoveryResult build() {
		final ThingTypeUID thingTypeUID = new ThingTypeUID(thingUID.getBindingId(), thingUID.getThingTypeId());
		final Map<String, Object> resultProperties = Collections.unmodifiableMap(new HashMap<>(properties));
		final ThingUID resultBridgeUID = bridgeUID;
		final String resultLabel = label;
		return new DiscoveryResult() {
			@Override
			public ThingUID getThingUID() {
				return thingUID;
			}

			@Override
			public ThingTypeUID getThingTypeUID() {
				return thingTypeUID;
			}

			@Override
			public String getBindingId() {
				return thingUID.getBindingId();
			}

			@Override
			public ThingUID getBridgeUID() {
				return resultBridgeUID;
			}

			@Override
			public Map<String, Object> getProperties() {
				return resultProperties;
			}

			@Override
			public String getLabel() {
				return resultLabel;
			}

			@Override
			public String toString() {
				return thingUID + " (" + resultLabel + ") " + resultProperties;
			}
		};
	}
}
