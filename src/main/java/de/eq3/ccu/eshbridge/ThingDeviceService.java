/*
 * Single shared registry that turns Things into ThingDevices and removes them again. It keeps the
 * serial-to-thing map that every ThingDevice constructor reads and extends. init supplies the
 * device holder and the handler that registers devices; getDevice and removeDevice use them
 * without null checks, so init must come first.
 */
package de.eq3.ccu.eshbridge;

import de.eq3.ccu.virtualdevice.service.VirtualDeviceHolder;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.ccu.virtualdevice.service.internal.rega.VirtualDeviceHandlerRega;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.smarthome.core.thing.Thing;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThingDeviceService {
	
	private Logger logger = LoggerFactory.getLogger(ThingDeviceService.class);

	private static ThingDeviceService instance;
	
	private VirtualDeviceHolder virtualDeviceHolder;
	
	private VirtualDeviceHandlerRega virtualDeviceHandlerRega;
	
	/**
	 * Serial number to wrapped thing; ThingDevice fills it, and removeDevice and findThingDevice
	 * read and prune it.
	 */
	private HashMap<String, Thing> deviceMapping = new HashMap<String, Thing>();
		
	private ThingDeviceService() {
		
	}
		
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static ThingDeviceService getInstance() {
		if (instance == null) {
			instance = new ThingDeviceService();
		}
		return instance;
	}
	
	
	public void init (VirtualDeviceHolder virtualDeviceHolder, VirtualDeviceHandlerRega virtualDeviceHandlerRega)
	{
		this.virtualDeviceHolder = virtualDeviceHolder;
		this.virtualDeviceHandlerRega = virtualDeviceHandlerRega;
	}
	
	public boolean createDevice (Thing thing)
	{
		boolean ret = true;
		
		// The constructor records the serial in deviceMapping even when no handler is set.
		ThingDevice thingDevice = new ThingDevice(thing, deviceMapping);
		
		if (virtualDeviceHandlerRega != null)
		{
			virtualDeviceHandlerRega.createVirtualDevice(thingDevice);
		}
		
		// Returns true on every path.
		return ret;
	}
	
	public VirtualDevice getDevice (String address)
	{
		return virtualDeviceHolder.getVirtualDevice(address);
	}

	public void removeDevice(Thing thing) {
		// Looks up the serial by the thing's UID, because the Thing alone does not carry the
		// derived serial.
		String serialNumber = ThingDeviceService.getInstance().findThingDevice(thing);
		logger.debug("remove Device {}", serialNumber);
		virtualDeviceHandlerRega.deleteVirtualDevice(serialNumber);
		deviceMapping.remove(serialNumber);
	}
	
	String findThingDevice(Thing thing)
	{
		Set<String> keySet = deviceMapping.keySet();
		
		Iterator<String> iter = keySet.iterator();
		
		while (iter.hasNext())
		{
			String key = iter.next();

			Thing tmp = deviceMapping.get(key);

			// Compares UIDs by their string form; the first match wins, and null is returned when
			// none matches.
			if ( thing.getUID().getAsString().equals(tmp.getUID().getAsString()))
			{
				return key;
			}
		}
		return null;
	}
}
