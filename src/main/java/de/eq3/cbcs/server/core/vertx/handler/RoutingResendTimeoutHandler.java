/*
 * Timer callback for a frame the access point reported as routed. It acts only while the timer ID
 * still equals the one stored in the access point's transaction manager; otherwise it only logs
 * and returns. It then either retries the current transaction or, when retryTask returns false,
 * finishes it and publishes TIMEOUT to the backend. In both cases, if the manager still has work,
 * it asks the worker on "rf.out.hmip" to go on.
 */
package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;

/**
 * Started when the AP reports a frame as routed: if the application answer has not arrived when the timer fires, the
 * frame is sent again, or the transaction ends with TIMEOUT once the retries are used up.
 */
public class RoutingResendTimeoutHandler implements Handler<Long> {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(RoutingResendTimeoutHandler.class);

	private final ShareableHMIPAccessPoint accessPoint;

	private final Vertx vertx;

	public RoutingResendTimeoutHandler(ShareableHMIPAccessPoint accessPoint, Vertx vertx) {
		this.accessPoint = accessPoint;
		this.vertx = vertx;
	}

	@Override
	public void handle(Long timerID) {
		TransactionManager transactionManager = accessPoint.getTransactionManager();
		if (transactionManager.getTimerID() != timerID) {
			logger.trace("AP {}: routing resend timer {} is outdated", accessPoint.getID(), timerID);
			return;
		}
		// retryTask returning true means the frame is queued to go out again; false means no retry
		// is made, and the transaction is ended below.
		if (transactionManager.retryTask(transactionManager.getCurrentTransactionID())) {
			logger.debug("AP {}: no answer to routed frame, sending it again", accessPoint.getID());
		} else {
			// The caller ID is read before finishTransaction ends the transaction;
			// finishTransaction returns the request ID, and together they address the TIMEOUT to
			// the right request.
			String callerID = transactionManager.getCurrentTransactionCallerID();
			int requestID = transactionManager.finishTransaction();
			AccessPointNotificationDTO notification = new AccessPointNotificationDTO(accessPoint.getID(), callerID, requestID,
					BackendNotificationType.TIMEOUT);
			vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
		}
		// This runs after either branch: when the manager is not idle, for example after a retry,
		// a StartWorkerDTO sent point-to-point to "rf.out.hmip" lets one consumer transmit the
		// next frame.
		if (!transactionManager.isIdle()) {
			vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
		}
	}
}
