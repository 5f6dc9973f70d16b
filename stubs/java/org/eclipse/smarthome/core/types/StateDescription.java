package org.eclipse.smarthome.core.types;

/**
 * Stand-in for Eclipse SmartHome's StateDescription (no channel type here has one).
 */
public class StateDescription {
}
