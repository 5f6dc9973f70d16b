package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPFrame;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPHeader;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Vertx;

import java.util.Arrays;

/**
 * Handles compressed ICMP frames after decompressing inside the AP's frame handler
 */
public class CompressedICMPHandler {
	/** Logger instance */
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(CompressedICMPHandler.class);

	/**
	 * handle an ICMP frame decompressed from a broadcast frame received by the AP
	 * 
	 * @param accessPoint
	 *          AP the frame was received by
	 * @param icmpFrame
	 *          the decompressed ICMP frame
	 * @param vertx
	 *          Vert.x instance
	 */
	static public void handleCompressedICMPFrame(final ShareableHMIPAccessPoint accessPoint, final ICMPFrame icmpFrame,
			final Vertx vertx) {
		final ICMPHeader header = (ICMPHeader) icmpFrame.getHeader();
		switch (header.getFrameType()) {
		case DESTINATION_UNREACHABLE:
			handleDestinationUnreachable(accessPoint, icmpFrame, vertx);
			break;

		default:
			break;
		}

	}

	/**
	 * handle a destination unreachable compressed ICMP frame received by an AP
	 * 
	 * @param accessPoint
	 *          AP instance
	 * @param icmpFrame
	 *          decompressed ICMP frame
	 * @param vertx
	 *          Vert.x instance
	 */
	private static void handleDestinationUnreachable(final ShareableHMIPAccessPoint accessPoint,
			final ICMPFrame icmpFrame, final Vertx vertx) {
		// get the current transaction's task from the TransactionManager
		final TransactionManager transactionManager = accessPoint.getTransactionManager();
		final Object lastTask = transactionManager.getCurrentTask();
		// we need the task to be a SendFrameCommand to be able to get its destination address
		if (lastTask instanceof SendFrameCommand) {
			final SendFrameCommand command = (SendFrameCommand) lastTask;
			// get the ICMP frame's source address (the address that was unreachable)
			final byte[] unreachableAddress = icmpFrame.getHeader().getIpSource();
			// get the transaction's destination address
			final byte[] taskDestinationAddress = command.getFrame().getHeader().getDestination();
			// if the address is the same as the one that was unreachable we need to retry the command or cancel the
			// transaction
			if (Arrays.equals(unreachableAddress, taskDestinationAddress)) {
				vertx.cancelTimer(transactionManager.getTimerID());
				// check if the task can be retried
				if (transactionManager.retryTask(transactionManager.getCurrentTransactionID())) {
					if (logger.isDebugEnabled()) {
						logger.debug("AP {}: Retrying routed frame because of ICMP destination unreachable",
								accessPoint.getID());
					}
				}
				// retry was not possible, cancel the transaction
				else {
					final String callerID = transactionManager.getCurrentTransactionCallerID();
					final int requestID = transactionManager.finishTransaction();
					// inform the client of our failure
					final AccessPointNotificationDTO notification = new AccessPointNotificationDTO(accessPoint.getID(), callerID,
							requestID, BackendNotificationType.TIMEOUT);
					vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
				}

				if (!transactionManager.isIdle()) {
					vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());

				}
			}
		}

	}

}
