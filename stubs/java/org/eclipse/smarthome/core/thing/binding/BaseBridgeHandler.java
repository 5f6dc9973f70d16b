package org.eclipse.smarthome.core.thing.binding;

import org.eclipse.smarthome.core.thing.Bridge;

/**
 * Stand-in for Eclipse SmartHome's BaseBridgeHandler.
 */
public abstract class BaseBridgeHandler extends BaseThingHandler {

	public BaseBridgeHandler(Bridge bridge) {
		super(bridge);
	}

	@Override
	public Bridge getThing() {
		return (Bridge) super.getThing();
	}
}
