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
        final AccessPointNotificationDTO notification;
        switch (event.getResponseType()) {
        case ACK:
            notification = new AccessPointNotificationDTO(event.getAccessPointId(), CALLER_ID, -1, BackendNotificationType.RESPONSE_ACK);
            break;
        case NO_REPLY:
            notification = new DeviceNotificationDTO(event.getAccessPointId(), null, CALLER_ID, -1, BackendNotificationType.UNREACH);
            break;
        case TIMEOUT:
            notification = new AccessPointNotificationDTO(event.getAccessPointId(), CALLER_ID, -1, BackendNotificationType.TIMEOUT);
            break;
        case DUTY_CYCLE:
            notification = new AccessPointNotificationDTO(event.getAccessPointId(), CALLER_ID, -1, BackendNotificationType.DUTY_CYCLE);
            break;
        case BUSY:
            notification = new AccessPointNotificationDTO(event.getAccessPointId(), CALLER_ID, -1, BackendNotificationType.STACK_BUSY);
            break;
        default:
            notification = new AccessPointNotificationDTO(event.getAccessPointId(), CALLER_ID, -1, BackendNotificationType.RESPONSE_NAK);
            break;
        }
        eventBus.publish("backend.notification.hmip", notification.toJson());
    }
}
