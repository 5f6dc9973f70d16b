package org.eclipse.smarthome.core.thing.internal;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.smarthome.config.core.Configuration;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingStatus;
import org.eclipse.smarthome.core.thing.ThingStatusDetail;
import org.eclipse.smarthome.core.thing.ThingStatusInfo;
import org.eclipse.smarthome.core.thing.ThingTypeUID;
import org.eclipse.smarthome.core.thing.ThingUID;
import org.eclipse.smarthome.core.thing.binding.ThingHandler;

/**
 * Stand-in for Eclipse SmartHome's ThingImpl. Handler and status belong to the running program and are not stored.
 */
public class ThingImpl implements Thing, Serializable {

	private final ThingTypeUID thingTypeUID;
	private final ThingUID uid;
	private ThingUID bridgeUID;
	private String label;
	private final Configuration configuration = new Configuration();
	private final HashMap<String, String> properties = new HashMap<>();
	private transient ThingHandler handler;
	private transient ThingStatusInfo statusInfo;

	public ThingImpl(ThingTypeUID thingTypeUID, ThingUID uid) {
		this.thingTypeUID = thingTypeUID;
		this.uid = uid;
	}

	@Override
	public ThingUID getUID() {
		return uid;
	}

	@Override
	public ThingUID getBridgeUID() {
		return bridgeUID;
	}

	public void setBridgeUID(ThingUID bridgeUID) {
		this.bridgeUID = bridgeUID;
	}

	@Override
	public ThingTypeUID getThingTypeUID() {
		return thingTypeUID;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public Configuration getConfiguration() {
		return configuration;
	}

	/**
	 * Gives the live map; Eclipse SmartHome returns an unmodifiable copy.
	 */
	@Override
	public Map<String, String> getProperties() {
		return properties;
	}

	/**
	 * A null value is stored here; Eclipse SmartHome removes the property instead.
	 */
	@Override
	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	@Override
	public ThingHandler getHandler() {
		return handler;
	}

	@Override
	public void setHandler(ThingHandler handler) {
		this.handler = handler;
	}

	@Override
	public ThingStatus getStatus() {
		return getStatusInfo().getStatus();
	}

	@Override
	public ThingStatusInfo getStatusInfo() {
		return statusInfo != null ? statusInfo
				: new ThingStatusInfo(ThingStatus.UNINITIALIZED, ThingStatusDetail.NONE, null);
	}

	@Override
	public void setStatusInfo(ThingStatusInfo statusInfo) {
		this.statusInfo = statusInfo;
	}

	@Override
	public String toString() {
		return uid + " (" + label + ", " + getStatusInfo() + ")";
	}
}
