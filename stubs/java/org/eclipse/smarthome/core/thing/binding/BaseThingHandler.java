package org.eclipse.smarthome.core.thing.binding;

import java.util.Map;

import org.eclipse.smarthome.core.thing.Bridge;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingStatus;
import org.eclipse.smarthome.core.thing.ThingStatusDetail;
import org.eclipse.smarthome.core.thing.ThingStatusInfo;
import org.eclipse.smarthome.core.thing.ThingUID;

/**
 * Stand-in for Eclipse SmartHome's BaseThingHandler: reports status and configuration changes through the callback
 * the thing manager sets.
 */
public abstract class BaseThingHandler implements ThingHandler {

	protected Thing thing;
	private ThingHandlerCallback callback;

	public BaseThingHandler(Thing thing) {
		this.thing = thing;
	}

	@Override
	public Thing getThing() {
		return thing;
	}

	@Override
	public void setCallback(ThingHandlerCallback callback) {
		this.callback = callback;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void handleConfigurationUpdate(Map<String, Object> configurationParameters) {
		for (Map.Entry<String, Object> entry : configurationParameters.entrySet()) {
			thing.getConfiguration().put(entry.getKey(), entry.getValue());
		}
		if (callback != null) {
			callback.thingUpdated(thing);
		}
	}

	/**
	 * Empty here; Eclipse SmartHome follows the bridge, setting the thing OFFLINE (BRIDGE_OFFLINE)
	 * and back ONLINE.
	 */
	@Override
	public void bridgeStatusChanged(ThingStatusInfo bridgeStatusInfo) {
	}

	protected Bridge getBridge() {
		ThingUID bridgeUID = thing.getBridgeUID();
		return bridgeUID == null || callback == null ? null : callback.getBridge(bridgeUID);
	}

	protected void updateStatus(ThingStatus status) {
		updateStatus(status, ThingStatusDetail.NONE);
	}

	protected void updateStatus(ThingStatus status, ThingStatusDetail statusDetail) {
		// No callback drops the status here; Eclipse SmartHome throws IllegalStateException.
		if (callback != null) {
			callback.statusUpdated(thing, new ThingStatusInfo(status, statusDetail, null));
		}
	}
}
