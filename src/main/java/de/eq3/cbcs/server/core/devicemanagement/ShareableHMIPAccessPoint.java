package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.HMIPAccessPoint;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.Shareable;

import java.util.Random;

/**
 * extended class of {@link HMIPAccessPoint} that implements {@link Shareable} interface so it can be shared within the
 * Vert.x cluster
 */
public class ShareableHMIPAccessPoint extends HMIPAccessPoint implements Shareable {
	private static final IEQ3Logger log = EQ3LoggerFactory.getLogger(ShareableHMIPAccessPoint.class);
	/** CyclicListener delayed timer start */
	private long vertxTimerIDStartDelay = -1;
	/** CyclicListener watchdog timer */
	private long vertxTimerIDCyclicListenerWatchdog = -1;
	/** Vert.x instance */
	private final Vertx vertx;
	/** periodic timer callback handler */
	private final CyclicListenerPeriodicTimerHandler timerHandler;

	/**
	 * 
	 * @param vertx
	 *          Vert.x instance
	 * @param accessPointID
	 *          ID of the access point
	 */
	public ShareableHMIPAccessPoint(final Vertx vertx, final String accessPointID) {
		super(accessPointID);
		this.vertx = vertx;
		timerHandler = new CyclicListenerPeriodicTimerHandler(vertx, this);
	}

	/**
	 * start the timer that checks if the CyclicListener has send a frame in the last timer interval
	 * 
	 */
	private void startCyclicListenerTimeoutTimer() {
		stopCyclicListenerTimeoutTimer();
		// default each 10min
		int periodicTimerCycleTime = 600000;
		// get timer cycle time in milliseconds from properties
		try {
			periodicTimerCycleTime = Integer.parseInt(ServiceProperties.get("CyclicTimeout.TimerCycleTime", "600"));
			// convert to milliseconds
			periodicTimerCycleTime = periodicTimerCycleTime * 1000;
		} catch (final NumberFormatException nfe) {
			if (log.isTraceEnabled()) {
				log.trace("CyclicListener watchdog: Error parsing value of CyclicTimeout.TimerStartMaxDelay to integer.", nfe);
			}
		} catch (final NullPointerException npe) {
			// ServiceProperties not initialized, keep the default
			if (log.isTraceEnabled()) {
				log.trace("ServiceProperties not initialized.", npe);
			}
		}
		// calculate a random delay so APs don't start the timer all at once
		final Random random = new Random(System.currentTimeMillis());
		// default delay in milliseconds
		int rndMax = 90000;
		try {
			rndMax = Integer.parseInt(ServiceProperties.get("CyclicTimeout.TimerStartMaxDelay", "90"));
			rndMax = rndMax * 1000;
		} catch (final NumberFormatException nfe) {
			if (log.isTraceEnabled()) {
				log.trace("CyclicListener watchdog: Error parsing value of CyclicTimeout.TimerStartMaxDelay to integer.", nfe);
			}
		} catch (final NullPointerException npe) {
			// ServiceProperties not initialized, keep the default
			if (log.isTraceEnabled()) {
				log.trace("ServiceProperties not initialized.", npe);
			}
		}
		int delay = random.nextInt(rndMax + 1);
		// we need at least 1 second delay
		if (delay < 1000) {
			delay = 1000;
		}
		if (log.isDebugEnabled()) {
			log.debug("AP {}: starting periodic CyclicListener watchdog in ~{} seconds", getID(), delay / 1000);
		}
		// start delay timer, which will then start the periodic timer when it
		// fires
		vertxTimerIDStartDelay = vertx.setTimer(delay, new StartPeriodicTimerHandler(periodicTimerCycleTime));
	}

	/**
	 * stop the timer that checks if the CyclicListener has send a frame in the last timer interval
	 * 
	 */
	protected void stopCyclicListenerTimeoutTimer() {
		// cancel any existing delay timers
		vertx.cancelTimer(vertxTimerIDStartDelay);
		vertxTimerIDStartDelay = -1;
		// cancel any existing periodic timers
		vertx.cancelTimer(vertxTimerIDCyclicListenerWatchdog);
		vertxTimerIDCyclicListenerWatchdog = -1;
		if (log.isDebugEnabled()) {
			log.debug("AP {}: CyclicListener watchdog was canceled", getID());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.eq3.cbcs.devicemanagement.HMIPAccessPoint#addDevice(de.eq3.cbcs.devicemanagement.IDevice)
	 */
	@Override
	public void addDevice(final IDevice device) {
		super.addDevice(device);
		// calculate the CyclicTimeout and send it to the CyclicListener
		final DirectCyclicTimeoutUpdate timeoutUpdateHandler = new DirectCyclicTimeoutUpdate(vertx, device.getID());
		timeoutUpdateHandler.calculateAndSetCyclicTimeoutInterval();
	}

	/**
	 * add existing devices that we already know (e.g. on startup)
	 * 
	 * @param device
	 *          Device to add
	 * @param deviceConfiguration
	 *          Configuration of the specified device
	 */
	public void addExistingDevice(final IDevice device, final JsonObject deviceConfiguration) {
		super.addDevice(device);
		// calculate the CyclicTimeout and send it to the CyclicListener
		final DirectCyclicTimeoutUpdate timeoutUpdateHandler = new DirectCyclicTimeoutUpdate(vertx, device.getID());
		timeoutUpdateHandler.calculateAndSetCyclicTimeoutIntervalOnStartup(deviceConfiguration);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.eq3.cbcs.devicemanagement.HMIPAccessPoint#setConnected(boolean)
	 */
	@Override
	public void setConnected(final boolean connected) {
		super.setConnected(connected);
		// if we connected to an AP start the CyclicTimeout timer, otherwise stop it
		if (connected) {
			startCyclicListenerTimeoutTimer();
		} else {
			stopCyclicListenerTimeoutTimer();
		}
	}

	/**
	 * starts the periodic CyclicListener watchdog timer once the start delay has elapsed
	 */
	private class StartPeriodicTimerHandler implements Handler<Long> {
		private final long cycleTime;

		StartPeriodicTimerHandler(final long cycleTime) {
			this.cycleTime = cycleTime;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see io.vertx.core.Handler#handle(java.lang.Object)
		 */
		@Override
		public void handle(final Long event) {
			vertxTimerIDCyclicListenerWatchdog = vertx.setPeriodic(cycleTime, timerHandler);
			if (log.isDebugEnabled()) {
				log.debug("CyclicListener watchdog: Started periodic timer with cycle time " + (cycleTime / 1000)
						+ "s for access point " + getID());
			}
		}
	}
}
