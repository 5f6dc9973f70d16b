package org.eclipse.smarthome.core.library.types;

import org.eclipse.smarthome.core.types.Command;

/**
 * Stand-in for Eclipse SmartHome's OnOffType.
 */
public enum OnOffType implements Command {
	ON, OFF
}
