package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableResponseFrame;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import io.vertx.core.Vertx;

import java.util.HashMap;
import java.util.Map;

/**
 * handles route management related frames
 */
public class HMIPRouteManagementHandler {
	/** Logger instance */
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPRouteManagementHandler.class);
	/**
	 * map of {@link RoutingTableResponseConsolidator}s for pending requests of the backend, indexed by AP's ID
	 */
	private static Map<String, RoutingTableResponseConsolidator> pendingRoutingTableRequests = new HashMap<>();

	/**
	 * process a route management frame received by a HMIP AP
	 * 
	 * @param accessPoint
	 *          the HMIP AP the frame was received by
	 * @param rmFrame
	 *          the received route management frame
	 * @param vertx
	 *          Vert.x instance
	 * @throws InvalidParameterLengthException
	 *           thrown if there was an error in the frame data
	 */
	public static void handleRouteManagementFrame(final ShareableHMIPAccessPoint accessPoint,
			final IHomeMaticIPFrame rmFrame, final Vertx vertx) throws InvalidParameterLengthException {
		switch (rmFrame.getFrameType()) {
		case HMIP_RM_ROUTING_TABLE_RESPONSE:
			handleRoutingTableResponse(accessPoint, (RoutingTableResponseFrame) rmFrame, vertx);
			break;

		default:
			break;
		}

	}

	/**
	 * register a pending routing table request so its response can be collected
	 * 
	 * @param accessPoint
	 *          the HMIP AP the caller of this method is waiting for a response from
	 * @param routerAddress
	 *          the HMIP address of the router the caller of this method is waiting for a response from
	 * @param callerID
	 *          the caller's callerID the response will have to be sent to
	 * @param requestId
	 *          the caller's transaction's requestID
	 */
	public static void startWaitingForRoutingTable(final ShareableHMIPAccessPoint accessPoint, final String routerAddress,
			final String callerID, final int requestId) {
		final RoutingTableResponseConsolidator consolidator = new RoutingTableResponseConsolidator(accessPoint,
				routerAddress, callerID, requestId);
		pendingRoutingTableRequests.put(accessPoint.getID(), consolidator);
	}

	/**
	 * handle a routing table response received by a HMIP AP
	 * 
	 * @param accessPoint
	 *          the AP that received the response
	 * @param rtFrame
	 *          the routing table response frame
	 * @param vertx
	 *          Vert.x instance
	 */
	private static void handleRoutingTableResponse(final ShareableHMIPAccessPoint accessPoint,
			final RoutingTableResponseFrame rtFrame, final Vertx vertx) {
		if (pendingRoutingTableRequests.containsKey(accessPoint.getID())) {
			final RoutingTableResponseConsolidator consolidator = pendingRoutingTableRequests.get(accessPoint.getID());
			// check if the routing table is coming from the router that we are expecting the response from
			if (consolidator.isExpectedRouter(ByteArrayUtils.getHexString(rtFrame.getHeader().getIpSource()))) {
				// add the routes received with this frame to the consolidator
				consolidator.addRoutingTableResponses(rtFrame.getRouteResponses());
				// check the flag indicating if this was the last frame in the response sequence
				if (rtFrame.isLastFrame()) {
					// check if the response belongs to the request we are waiting on and not an older one
					final TransactionManager transactionManager = accessPoint.getTransactionManager();
					if (transactionManager.getCurrentTransactionRequestID() == consolidator.getRequestId()
							&& transactionManager.getCurrentTransactionCallerID().equals(consolidator.getCallerId())) {
						vertx.cancelTimer(transactionManager.getTimerID());
						// check if the transaction finished successfully
						if (transactionManager.taskFinishedSuccessfully()) {
							transactionManager.finishTransaction();
						}
						// start next worker if there is any transaction left for this AP
						if (!transactionManager.isIdle()) {
							vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
						}
					}
					// remove pending request for this AP
					pendingRoutingTableRequests.remove(accessPoint.getID());
					// send the collected routing table back to the backend
					vertx.eventBus().publish("backend.notification.hmip", consolidator.getNotificationDTO().toJson());
				}
			}
			// response came from another router than the expected one
			else {
				logger.debug("AP {}: received non pending routing table response (other router)", accessPoint.getID());
			}
		}
		// no pending request for this AP
		else {
			logger.debug("AP {}: received non pending routing table response (other AP)", accessPoint.getID());
		}
	}

}
