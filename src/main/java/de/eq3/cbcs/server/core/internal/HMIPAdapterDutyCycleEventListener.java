/*
 * Keeps an access point's duty cycle value current. On each adapter duty cycle event it stores the
 * value on the access point object in the shared map "devicemanagement.hmip.accesspoints", then
 * sends a COPROCESSOR_GET_DUTY_CYCLE command for the same access point on "backend.command.hmip".
 * The constructor also schedules that command on a periodic timer, and cancel stops the timer.
 */
package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.lib.communicationadapter.IDutyCycleEventListener;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.util.Random;
import java.util.UUID;

/**
 * Listener to handle the duty cycle event and update the local duty cycle
 */
public class HMIPAdapterDutyCycleEventListener implements IDutyCycleEventListener {

    /**
     * One random id per class load, shared by every instance, used as the caller id of every
     * command sent from here.
     */
    private static final String CALLER_ID = UUID.randomUUID().toString();

    private final Vertx vertx;

    private final String accessPointId;

    /**
     * Milliseconds, so 300000 is a five minute request period, passed as the default when reading
     * Adapter.DutyCyclePeriod.
     */
    private final int DEFAULT_TIMEOUT = 300000;

    /**
     * Static, so all listeners draw request ids from one generator.
     */
    private static Random reqRandom = new Random();

    /**
     * Stays -1 when the configured period is 0 and no timer is set.
     */
    private long timerId = -1;

    /**
     * Creates a new instance of this class
     *
     * @param accessPointId
     *            the id of the ACCESS point which this listener is bound to
     */
    public HMIPAdapterDutyCycleEventListener(final Vertx vertx, final String accessPointId) {
        this.vertx = vertx;
        this.accessPointId = accessPointId;
        final int time = ServiceProperties.getInt("Adapter.DutyCyclePeriod", DEFAULT_TIMEOUT);
        // A period of 0 turns off the periodic request; duty cycle events still trigger one.
        if (time != 0) {
            timerId = vertx.setPeriodic(time, id -> {
                final AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(accessPointId, CALLER_ID, nextRequestID(),
                        BackendCommandType.COPROCESSOR_GET_DUTY_CYCLE);
                vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
            });
        }
    }

    @Override
    public void dutyCycleEvent(float dutyCycle, boolean dutyCycleRising) {
        final LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = vertx.sharedData()
                .getLocalMap("devicemanagement.hmip.accesspoints");
        final ShareableHMIPAccessPoint accessPoint = accessPointMap.get(accessPointId);
        accessPoint.setDutyCycle(dutyCycle);
        final AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(accessPointId, CALLER_ID, nextRequestID(),
                BackendCommandType.COPROCESSOR_GET_DUTY_CYCLE);
        vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
    }

    /**
     * Stops the periodic duty cycle request
     */
    public void cancel() {
        vertx.cancelTimer(timerId);
    }

    /**
     * nextInt(Integer.MAX_VALUE) yields 0 to Integer.MAX_VALUE - 1, so ids are never negative.
     * They are random rather than sequential, so two requests can get the same id.
     */
    public static int nextRequestID() {
        return reqRandom.nextInt(Integer.MAX_VALUE);
    }

}
