/*
 * Runs when a Vert.x timer fires and aborts the access point's current transaction, but only if
 * the fired timer ID matches the one the transaction manager holds. Any other ID belongs to an
 * outdated timer and is only traced. On a match it reads the caller ID and finishes the
 * transaction. It then publishes a TIMEOUT notification carrying the returned request ID, and if
 * more transactions wait, asks the RF worker to start again.
 */
package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.hmipcommand.ICommand;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;

public class TransactionTimeoutHandler implements Handler<Long> {

	IEQ3Logger logger = EQ3LoggerFactory.getLogger(TransactionTimeoutHandler.class);

	private final ShareableHMIPAccessPoint accessPoint;

	private final Vertx vertx;

	/**
	 * Used only in the trace message for an outdated timer.
	 */
	private final ICommand task;

	public TransactionTimeoutHandler(ShareableHMIPAccessPoint accessPoint,
		Vertx vertx, ICommand task) {
		this.accessPoint = accessPoint;
		this.vertx = vertx;
		this.task = task;
	}

	@Override
	public void handle(Long timerID) {

		TransactionManager transactionManager = accessPoint
			.getTransactionManager();
		// A mismatch means the transaction this timer guarded has already ended, so nothing is
		// finished and no notification is sent.
		if (transactionManager.getTimerID() == timerID) {
			if (logger.isTraceEnabled()) {
				logger.trace(
					"Abort Transaction with ID: "
						+ transactionManager.getCurrentTransactionID()
						+ " and Timer ID: "
						+ timerID
						+ " from AP: "
						+ accessPoint.getID()
						+ " currentTask: "
						+ transactionManager.getCurrentTask());
			}

			// Read before finishTransaction is called, while the transaction being aborted is
			// still the current one.
			String callerID = transactionManager.getCurrentTransactionCallerID();

			int requestID = transactionManager.finishTransaction();

			AccessPointNotificationDTO notification = new AccessPointNotificationDTO(
				accessPoint.getID(), callerID, requestID, BackendNotificationType.TIMEOUT);
			// Published, so every consumer registered on this address receives the timeout.
			vertx.eventBus().publish("backend.notification.hmip", notification.toJson());

			// Unlike the publish above, send delivers the start request to only one consumer of
			// the address.
			if (!transactionManager.isIdle()) {
				// There is still a transaction in the queue, so start it
				vertx.eventBus().send(
					"rf.out.hmip",
					new StartWorkerDTO(accessPoint.getID()).toJson());
			}
		} else {
			if (logger.isTraceEnabled()) {
				logger.trace("Abort Transaction with Timer ID: " + timerID
					+ " but transaction has ID "
					+ transactionManager.getTimerID() + "  from AP: "
					+ accessPoint.getID() + " Task: " + task);
			}
		}

	}

}
