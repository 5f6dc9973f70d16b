/*
 * Removes a device from the object model in two places: its access point's device map, keyed by
 * address, and the shared devicemanagement.hmip.devices map, keyed by ID.
 */
package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.hmipcommand.AbstractObjectModelCommand;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

public class ObjectModelDeleteDeviceCommand extends AbstractObjectModelCommand {

	private final IDevice device;
	private Vertx vertx;

	
	/**
	 * Löscht das Gerät aus dem Objektmodell.
	 * 
	 * @param device Das zu löschende Gerät.
	 */
	public ObjectModelDeleteDeviceCommand(IDevice device, Vertx vertx) {
		this.device = device;
		this.vertx = vertx;
	}
	@Override
	public boolean executeCommand() {
		
		// Both removals are needed, because the periodic UNREACH check iterates the access point
		// map while the timeout commands look devices up in the shared map.
		device.getAccessPoint().getDeviceMap().remove(device.getAddress());
		LocalMap<String, IDevice> devicesMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
		devicesMap.remove(device.getID());

		return true;
	}

}
