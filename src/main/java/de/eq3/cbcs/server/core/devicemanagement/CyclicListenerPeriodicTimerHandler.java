/*
 * Runs on a periodic Vert.x timer and marks the included devices of one access point as
 * unreachable when their cyclic status messages are overdue. For each device with a nonzero
 * timeout interval, it compares the time of the last cyclic telegram with that interval. If no
 * telegram has arrived yet, it uses the handler's creation time instead. A newly overdue device
 * gets UNREACH set on channel 0, and notifications are published on backend.notification.hmip,
 * depending on two service-property flags.
 */
package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IParameterValue;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelsValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CyclicListenerPeriodicTimerHandler implements Handler<Long> {

	private final ShareableHMIPAccessPoint accessPoint;
	private final boolean notifyChannelStatusAtomic;
	private final boolean notifyChannelStatusTransaction;
	private final Vertx vertx;

	private static IEQ3Logger log = EQ3LoggerFactory.getLogger(CyclicListenerPeriodicTimerHandler.class);
	/**
	 * Creation time of the handler, used as the reference for devices that have not sent any
	 * cyclic telegram since then.
	 */
	private final long startTimeStamp;

	public CyclicListenerPeriodicTimerHandler(Vertx vertx, ShareableHMIPAccessPoint accessPoint) {
		this.accessPoint = accessPoint;
		this.vertx = vertx;
		startTimeStamp = System.currentTimeMillis();
		// Atomic per-channel notifications default to on and transaction-style ones to off. Both
		// flags are read once, at construction.
		notifyChannelStatusAtomic = Boolean.parseBoolean(ServiceProperties.get("Notify.Channel.Status.Atomic", "true"));
		notifyChannelStatusTransaction = Boolean.parseBoolean(ServiceProperties.get("Notify.Channel.Status.Transaction", "false"));

	}

	@Override
	public void handle(Long timerID) {

		// While the access point is disconnected the whole check is skipped, so no device is
		// marked unreachable then.
		if (accessPoint.isConnected()) {

			Collection<HMIPDevice> devices = accessPoint.getDeviceMap().values();
			final long now = System.currentTimeMillis();
			try {
				for (HMIPDevice device : devices) {
					if ((device.getInclusionState() == InclusionState.INCLUDED) && (device.getCyclicTimeoutInterval() != 0)) {
						boolean isUnreach = false;
						// Example: a last telegram at 1,000,000 ms with a 184,000 ms interval
						// counts as overdue from 1,184,001 ms on, because the comparison is
						// strict.
						if (device.isLastCyclicInfoTelegramTimestampSet() && now > device.getLastCyclicInfoTelegramTimestamp() + device.getCyclicTimeoutInterval()) {
							isUnreach = true;
						} else if (device.isLastCyclicInfoTelegramTimestampSet() == false && now > startTimeStamp + device.getCyclicTimeoutInterval()) {
							isUnreach = true;
						}
						if (isUnreach) {
							IParameterValue currentValue = device.getChannel(0).getParameterValue("UNREACH");
							// Devices already flagged UNREACH are skipped, so each loss of contact
							// is reported once until the value is reset.
							if (currentValue != null) {
								if (Boolean.TRUE.equals(currentValue.getValue())) {
									continue;
								}
							}

							if (log.isDebugEnabled()) {
								log.debug("AP {}: Device {}: Set UNREACH", accessPoint.getID(), device.getID());
							}
							device.getChannel(0).setParameterValue("UNREACH", now, Boolean.TRUE);

							Map<String, Object> map = new HashMap<>();
							map.put("UNREACH", Boolean.TRUE);

							if (notifyChannelStatusAtomic) {
								DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(accessPoint.getID(), device.getID(), 0, "event", -1, BackendNotificationType.RECEIVED_STATUS_DATA, map);
								vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
							}

							if (notifyChannelStatusTransaction) {
								DeviceChannelsValuesNotificationDTO notification = new DeviceChannelsValuesNotificationDTO(accessPoint.getID(), device.getID(), 0, "event", -1, BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION, map);
								vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
							}
							
							// The device-level UNREACH event is published whatever the two flags
							// say.
							DeviceNotificationDTO deviceNotification = new DeviceNotificationDTO(accessPoint.getID(), device.getID(), "event", -1, BackendNotificationType.UNREACH);
							vertx.eventBus().publish("backend.notification.hmip", deviceNotification.toJson());

						}
					}
				}
			} catch (Exception e) {
				// Any exception ends the pass over the remaining devices for this tick and is
				// logged only at trace level. The next tick starts over.
				if (log.isTraceEnabled()) {
					log.trace("CyclicListenerPeriodicTimerHandler: Exception caught while handling cylic timeout.", e);
				}
			}
		}
	}

}
