package org.eclipse.smarthome.core.thing;

/**
 * Stand-in for Eclipse SmartHome's Bridge: a thing that other things reach their devices through.
 */
public interface Bridge extends Thing {
}
