package org.eclipse.smarthome.core.events;

/**
 * Stand-in for Eclipse SmartHome's Event.
 */
public interface Event {

	String getType();

	String getPayload();
}
