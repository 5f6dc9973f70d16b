package org.eclipse.smarthome.core.thing.events;

import org.eclipse.smarthome.core.events.Event;
import org.eclipse.smarthome.core.thing.ThingUID;

/**
 * Stand-in for Eclipse SmartHome's thing events (added, updated, removed, status changed), told apart by their type.
 */
public class ThingEvent implements Event {

	/**
	 * One class for all four; Eclipse SmartHome has a class per event, with JSON payloads.
	 */
	public static final String ADDED = "ThingAddedEvent";
	public static final String UPDATED = "ThingUpdatedEvent";
	public static final String REMOVED = "ThingRemovedEvent";
	public static final String STATUS_INFO_CHANGED = "ThingStatusInfoChangedEvent";

	private final String type;
	private final ThingUID thingUID;
	private final String payload;

	public ThingEvent(String type, ThingUID thingUID, String payload) {
		this.type = type;
		this.thingUID = thingUID;
		this.payload = payload;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getPayload() {
		return payload;
	}

	public ThingUID getThingUID() {
		return thingUID;
	}

	@Override
	public String toString() {
		return type + " " + thingUID + ": " + payload;
	}
}
