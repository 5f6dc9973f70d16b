package org.eclipse.smarthome.core.thing;

/**
 * Stand-in for Eclipse SmartHome's ThingStatus.
 */
public enum ThingStatus {
	UNINITIALIZED, INITIALIZING, UNKNOWN, ONLINE, OFFLINE, REMOVING, REMOVED
}
