/*
 * Publishes the device's current pending-transmission state as a
 * DEVICE_CONFIGURATION_PENDING_CHANGED event for its access point on backend.notification.hmip.
 */
package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.hmipcommand.AbstractObjectModelCommand;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceConfigurationPendingNotificationDTO;

import io.vertx.core.Vertx;

public class NotifyDeviceConfigurationPendingChangedCommand extends AbstractObjectModelCommand {

	private final Vertx vertx;
	private final IDevice device;
	
	public NotifyDeviceConfigurationPendingChangedCommand(Vertx vertx, IDevice device) {
		this.vertx = vertx;
		this.device = device;
	}
	
	@Override
	public boolean executeCommand() {
		// The pending flag is read when the command runs, not when it is created, so the event
		// carries the state at execution time.
		DeviceConfigurationPendingNotificationDTO configPendingDTO = new DeviceConfigurationPendingNotificationDTO(device.getAccessPoint().getID(), device.getID(), "event", -1, BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED, device.isAnyTransmissionPending());
		vertx.eventBus().publish("backend.notification.hmip", configPendingDTO.toJson());
		return true;
	}

}
