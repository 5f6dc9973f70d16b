package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.lib.hmiptrxcommadapter.IOtauResponseListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.OtauResponseEventArgs;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;

import io.vertx.core.eventbus.EventBus;

/**
 * A listener for the results of the frames the coprocessor sent on its OTAU interval. They are published as backend
 * notifications with the caller id "otau.interval.response" and the request id -1, as the update handlers expect
 * them; a frame the device did not answer is UNREACH without a device id.
 */
public class HMIPAdapterOtauResponseListener implements IOtauResponseListener {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPAdapterOtauResponseListener.class);

    public static final String CALLER_ID = "otau.interval.response";

    private final EventBus eventBus;

    /**
     * Creates a new instance of this class
     *
     * @param eventBus
     *            the event bus the notifications are published on
     */
    public HMIPAdapterOtauResponseListener(final EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void otauResponseReceived(final OtauResponseEventArgs event) {
        logger.trace("AP {}: OTAU interval response {}", event.getAccessPointId(), event.getResponseType());
        final BackendNotificationType type;
        switch (event.getResponseType()) {
        case ACK:
            type = BackendNotificationType.RESPONSE_ACK;
            break;
        case NO_REPLY:
            eventBus.publish("backend.notification.hmip",
                    new DeviceNotificationDTO(event.getAccessPointId(), null, CALLER_ID, -1, BackendNotificationType.UNREACH).toJson());
            return;
        case TIMEOUT:
            type = BackendNotificationType.TIMEOUT;
            break;
        case DUTY_CYCLE:
            type = BackendNotificationType.DUTY_CYCLE;
            break;
        case BUSY:
            type = BackendNotificationType.STACK_BUSY;
            break;
        default:
            type = BackendNotificationType.RESPONSE_NAK;
            break;
        }
        eventBus.publish("backend.notification.hmip", new AccessPointNotificationDTO(event.getAccessPointId(), CALLER_ID, -1, type).toJson());
    }
}
