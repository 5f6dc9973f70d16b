/*
 * Recomputes a device's cyclic timeout interval after its configuration parameters change, acting
 * on the device in the shared devicemanagement.hmip.devices map. executeCommand acts only for
 * channel 0, and only when one of the four CYCLIC_INFO_MSG parameters changed. It first tries to
 * compute the interval from the changed values alone. If any of the four is missing or unusable,
 * it asks persistence for the stored configuration, and GetConfigurationResponseHandler computes
 * the interval from the reply. A failed or incomplete reply leads to at most one more request,
 * sent a minute later.
 */
package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.hmipcommand.AbstractObjectModelCommand;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.Map;

public class CyclicTimeoutUpdateCommand extends AbstractObjectModelCommand {

	private static IEQ3Logger log = EQ3LoggerFactory.getLogger(CyclicTimeoutUpdateCommand.class);

	protected final String deviceID;
	private final Vertx vertx;
	private final int channelIndex;
	private final Map<String, Object> changedConfigParams;
	/**
	 * Shared by every response handler of this command instance, so the retry happens at most once
	 * per command, not once per request.
	 */
	private boolean persistenceRequestRetried = false;

	public CyclicTimeoutUpdateCommand(Vertx vertx, String deviceID, int channelIndex, Map<String, Object> changedConfigParams) {
		this.vertx = vertx;
		this.deviceID = deviceID;
		this.channelIndex = channelIndex;
		this.changedConfigParams = changedConfigParams;
	}

	/**
	 * Aktualisiert die Timeout-Daten für zyklische Gerätestatus-Informationen
	 * nachdem die entsprechenden Config-Parameter geändert wurden.
	 * 
	 * @return true- wenn die Ausführung der Operation erfolgreich abgeschlossen
	 *         wurde, false- sonst
	 */
	@Override
	public boolean executeCommand() {
		LocalMap<String, IDevice> devMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");


		// Only channel 0 changes are considered. For any other channel the command reports success
		// without touching the device.
		if (channelIndex != 0) {
			return true;
		}

		IDevice dev = devMap.get(deviceID);
		if (dev != null) {
			// Wenn timerparameter geändert wurden, den timer aktualisieren
			if (changedConfigParams.containsKey("CYCLIC_INFO_MSG") || changedConfigParams.containsKey("CYCLIC_INFO_MSG_DIS") || changedConfigParams.containsKey("CYCLIC_INFO_MSG_DIS_UNCHANGED")
					|| changedConfigParams.containsKey("CYCLIC_INFO_MSG_OVERDUE_THRESHOLD")) {

				// Plan-A: Versuche, Timeout sofort zu setzen:
				boolean updatePerformed = tryImmediateTimerUpdate(changedConfigParams, deviceID);

				// Sofortupdate gescheitert? -> Plan B
				if (updatePerformed == false) {
					// Plan-B:
					// Triggere einen Request bei Persistence, die Antwort
					// verarbeitet GetConfigurationResponseHandler
					sendConfigurationDataRequest(deviceID);
				}

			}
		}
		// Returns true in every case, including an unknown device or a pending persistence
		// request, so the caller cannot tell whether the interval was updated.
		return true;
	}

	/**
	 * Tries to update the cyclic timeout interval directly from the changed
	 * parameters.
	 * 
	 * @param params
	 * @param deviceID
	 * @return true, when was successfull, false otherwise.
	 */
	private boolean tryImmediateTimerUpdate(final Map<String, Object> params, final String deviceID) {
		try {
			Number active = (Number) params.get("CYCLIC_INFO_MSG");
			Number dis = (Number) params.get("CYCLIC_INFO_MSG_DIS");
			Number disUnchanged = (Number) params.get("CYCLIC_INFO_MSG_DIS_UNCHANGED");
			Number overdueThreshold = (Number) params.get("CYCLIC_INFO_MSG_OVERDUE_THRESHOLD");

			// The formula needs all four values, so a change to just one of them falls back to
			// reading the stored configuration.
			if ((active == null) || (dis == null) || (disUnchanged == null) || (overdueThreshold == null)) {
				return false;
			}

			// The device is looked up again here. If it is gone, the method still returns true and
			// nothing is updated.
			IDevice device = (IDevice) vertx.sharedData().getLocalMap("devicemanagement.hmip.devices").get(deviceID);
			if (device != null) {
				device.setCyclicTimeoutInterval(calculateTimeout(active.intValue(), dis.intValue(), disUnchanged.intValue(), overdueThreshold.intValue()));
			}

			return true;
		} catch (Exception e) {
			log.debug("Caught exception on timer update. Switching to Plan-B");
			return false;
		}
	}

	/**
	 * Sendet ein Persistence-Kommando und aktualisiert Cyclic Timer, wenn die
	 * Daten zurückgemeldet wurden.
	 * 
	 * @param deviceID
	 */
	protected void sendConfigurationDataRequest(String deviceID) {
		PersistenceDeviceChannelCommandDTO commandDTO = new PersistenceDeviceChannelCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION, deviceID, 0);
		// The reply is handled asynchronously by a handler bound to this command instance, so any
		// retry uses this instance's one-time retry flag.
		vertx.eventBus().send("persistence.hmip", commandDTO.toJson(), new GetConfigurationResponseHandler(deviceID));
	}

	/**
	 * Calculates the timeout for the cyclic timeout update.
	 * 
	 * @param active
	 * @param dis
	 * @param disUnchanged
	 * @param overdueThreshold
	 * @return the timeout in milliseconds, 0 if not active
	 */
	private long calculateTimeout(int active, int dis, int disUnchanged, int overdueThreshold) {
		long timeout = 0;
		// An active value of 0 yields 0, which CyclicListenerPeriodicTimerHandler treats as no
		// timeout check for the device.
		if (active != 0) {
			// Example: dis 0, disUnchanged 1 and overdueThreshold 2 give 1 * 2 * 3 = 6. Times
			// 184000 that is 1,104,000 ms, or 1104 s. The product of the three factors is computed
			// in int.
			timeout = ((dis + 1) * (disUnchanged + 1) * (overdueThreshold + 1));
			timeout *= 184000L;
		}
		if (log.isTraceEnabled()) {
			log.trace("CyclicTimeoutUpdateCommand: Calculated timeout is [s]:" + (timeout / 1000));
		}
		return timeout;
	}

	/**
	 * Retries read out of the config params once.
	 */
	private void scheduleConfigurationDataRequestRetry() {
		if (persistenceRequestRetried) {
			if (log.isTraceEnabled()) {
				log.trace("Requesting configuration data from persistence failed again. Aborting.");
			}
			return;
		} else {
			persistenceRequestRetried = true;
			// The timer is registered from a short-lived thread that ends right after registering
			// it. The request itself goes out 60000 ms later.
			new Thread() {
				@Override
				public void run() {
					vertx.setTimer(60000, aLong -> {
						sendConfigurationDataRequest(deviceID);
					});
				}
			}.start();

		}
	}

	/**
	 * Handles the asyncronous response of the configuration persistence
	 */
	protected class GetConfigurationResponseHandler implements Handler<AsyncResult<Message<JsonObject>>> {

		private final String deviceID;

		public GetConfigurationResponseHandler(String deviceID) {
			this.deviceID = deviceID;
		}

		@Override
		public void handle(AsyncResult<Message<JsonObject>> event) {
			try {
				// A failed reply, such as a timeout, has a null result, so it takes the retry
				// branch.
				if ((event != null) && (event.result() != null) && (event.result().body() != null)) {
					Map<String, Object> configValuesMap = event.result().body().getMap();
					handleEvent(configValuesMap);
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Received null event or body from persistence.");
					}
					scheduleConfigurationDataRequestRetry();
				}

			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					log.debug("Caught exception on timer update.", e);
				}
				scheduleConfigurationDataRequestRetry();
			}
		}

		/**
		 * Handles the timer update event.
		 * 
		 * @param configValuesMap
		 */
		protected void handleEvent(Map<String, Object> configValuesMap) {
			// All four values are required. The first missing one triggers the retry and stops the
			// calculation, leaving the device's interval unchanged.
			Number temp = (Number) configValuesMap.get("CYCLIC_INFO_MSG");
			if (temp == null) {
				if (log.isTraceEnabled()) {
					log.trace("No value for parameter CYCLIC_INFO_MSG. Skipping cyclic timeout calculation.");
				}
				scheduleConfigurationDataRequestRetry();
				return;
			}
			int active = temp.intValue();

			temp = (Number) configValuesMap.get("CYCLIC_INFO_MSG_DIS");
			if (temp == null) {
				if (log.isTraceEnabled()) {
					log.trace("No value for parameter CYCLIC_INFO_MSG_DIS. Skipping cyclic timeout calculation.");
				}
				scheduleConfigurationDataRequestRetry();
				return;
			}
			int dis = temp.intValue();

			temp = (Number) configValuesMap.get("CYCLIC_INFO_MSG_DIS_UNCHANGED");
			if (temp == null) {
				if (log.isTraceEnabled()) {
					log.trace("No value for parameter CYCLIC_INFO_MSG_DIS_UNCHANGED. Skipping cyclic timeout calculation.");
				}
				scheduleConfigurationDataRequestRetry();
				return;
			}
			int disUnchanged = temp.intValue();

			temp = (Number) configValuesMap.get("CYCLIC_INFO_MSG_OVERDUE_THRESHOLD");
			if (temp == null) {
				if (log.isTraceEnabled()) {
					log.trace("No value for parameter CYCLIC_INFO_MSG_OVERDUE_THRESHOLD. Skipping cyclic timeout calculation.");
				}
				scheduleConfigurationDataRequestRetry();
				return;
			}
			int overdueThreshold = temp.intValue();

			long timeout = calculateTimeout(active, dis, disUnchanged, overdueThreshold);

			IDevice dev = (IDevice) vertx.sharedData().getLocalMap("devicemanagement.hmip.devices").get(deviceID);

			if (dev != null) {
				dev.setCyclicTimeoutInterval(timeout);
			}

		}
	}

}
