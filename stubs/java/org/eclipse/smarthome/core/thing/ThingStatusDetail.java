package org.eclipse.smarthome.core.thing;

/**
 * Stand-in for Eclipse SmartHome's ThingStatusDetail.
 */
public enum ThingStatusDetail {
	NONE, HANDLER_MISSING_ERROR, HANDLER_INITIALIZING_ERROR, BRIDGE_OFFLINE
}
