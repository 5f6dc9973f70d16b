package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableResponse;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceValuesNotificationDTO;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * collects the routing table a router sends in several {@link de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableResponseFrame}s
 * and turns it into the RESPONSE_ROUTING_TABLE notification for the backend
 */
public class RoutingTableResponseConsolidator {
	/** key of the routing table (an array with one object per route) in the notification's values */
	public static final String ROUTING_TABLE = "ROUTING_TABLE";

	private final ShareableHMIPAccessPoint accessPoint;
	private final String routerAddress;
	private final String callerId;
	private final int requestId;
	private final List<RoutingTableResponse> routes = new ArrayList<>();

	/**
	 * @param accessPoint
	 *          the AP the routing table is requested through
	 * @param routerAddress
	 *          the HMIP address (hex) of the router whose table is requested
	 * @param callerId
	 *          callerID of the backend request
	 * @param requestId
	 *          requestID of the backend request
	 */
	public RoutingTableResponseConsolidator(final ShareableHMIPAccessPoint accessPoint, final String routerAddress,
			final String callerId, final int requestId) {
		this.accessPoint = accessPoint;
		this.routerAddress = routerAddress;
		this.callerId = callerId;
		this.requestId = requestId;
	}

	/**
	 * @param address
	 *          HMIP address (hex) a routing table response came from
	 * @return true if it is the router we are waiting for
	 */
	public boolean isExpectedRouter(final String address) {
		return routerAddress.equalsIgnoreCase(address);
	}

	/**
	 * add the routes of one response frame
	 */
	public void addRoutingTableResponses(final List<RoutingTableResponse> responses) {
		routes.addAll(responses);
	}

	public int getRequestId() {
		return requestId;
	}

	public String getCallerId() {
		return callerId;
	}

	/**
	 * @return the RESPONSE_ROUTING_TABLE notification for the router's device (its address if it is no device of the AP);
	 *         under {@link #ROUTING_TABLE} one object per route with the keys DESTINATION, NEXT_HOP (hex addresses),
	 *         DISTANCE, LISTENER_MODE, ROUTER, STATIC_ROUTE, NEIGHBOUR and RSSI (signed, as received)
	 */
	public DeviceValuesNotificationDTO getNotificationDTO() {
		final JsonArray table = new JsonArray();
		for (final RoutingTableResponse route : routes) {
			table.add(new JsonObject().put("DESTINATION", ByteArrayUtils.getHexString(route.getIpDestinationAddress().getAddress()))
					.put("NEXT_HOP", ByteArrayUtils.getHexString(route.getNextHopAddress().getAddress()))
					.put("DISTANCE", route.getDistance() & 0xFF)
					.put("LISTENER_MODE", route.getListenerMode() == null ? null : route.getListenerMode().name())
					.put("ROUTER", route.isRouter()).put("STATIC_ROUTE", route.isStaticRoute())
					.put("NEIGHBOUR", route.isNeighbour()).put("RSSI", (int) route.getRssi()));
		}
		final IDevice router = accessPoint.getDevice(routerAddress);
		return new DeviceValuesNotificationDTO(accessPoint.getID(), router != null ? router.getID() : routerAddress, callerId,
				requestId, BackendNotificationType.RESPONSE_ROUTING_TABLE, Collections.<String, Object> singletonMap(ROUTING_TABLE, table));
	}
}
