package de.eq3.ccu.eshbridge;

import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.eshlight.runtime.ESHLightRuntime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.smarthome.core.events.Event;
import org.eclipse.smarthome.core.events.EventPublisher;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingUID;
import org.eclipse.smarthome.core.thing.events.ThingEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the thing events of the ESH runtime to the CCU: an added thing becomes a virtual device
 * ({@link ThingDeviceService}), a removed one loses it, and the status of a thing is the ConnectionState of the
 * state channel of its device.
 */
public class ThingEventPublisher implements EventPublisher {

	private Logger logger = LoggerFactory.getLogger(ThingEventPublisher.class);

	private final ESHLightRuntime runtime;

	/** the things the events were about; a removed thing is no longer in the runtime */
	private final Map<ThingUID, Thing> things = new ConcurrentHashMap<>();

	public ThingEventPublisher(ESHLightRuntime runtime) {
		this.runtime = runtime;
	}

	@Override
	public void post(Event event) {
		if (!(event instanceof ThingEvent)) {
			return;
		}
		logger.debug("event {}", event);
		ThingUID thingUID = ((ThingEvent) event).getThingUID();
		ThingDeviceService service = ThingDeviceService.getInstance();
		if (ThingEvent.REMOVED.equals(event.getType())) {
			Thing thing = things.remove(thingUID);
			if (thing != null && service.findThingDevice(thing) != null) {
				service.removeDevice(thing);
			}
			return;
		}
		Thing thing = runtime.getThing(thingUID.getAsString());
		if (thing == null) {
			return;
		}
		things.put(thingUID, thing);
		if (ThingEvent.ADDED.equals(event.getType())) {
			service.createDevice(thing);
		}
		String serialNumber = service.findThingDevice(thing);
		VirtualDevice device = serialNumber == null ? null : service.getDevice(serialNumber);
		if (device != null) {
			device.setValue(thing.getStatus().toString(), serialNumber + ":1", ThingDevice.PARAMSET_VALUES_CONNECTION_STATE);
		}
	}
}
