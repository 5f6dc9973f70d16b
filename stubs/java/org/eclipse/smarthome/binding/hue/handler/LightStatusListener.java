package org.eclipse.smarthome.binding.hue.handler;

import io.vertx.core.json.JsonObject;

/**
 * Stand-in for the hue binding's LightStatusListener: hears of the lights a bridge handler finds.
 */
public interface LightStatusListener {

	/**
	 * @param light the light as the bridge describes it (name, type, state)
	 */
	void onLightAdded(String lightId, JsonObject light);
}
