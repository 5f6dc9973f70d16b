/*
 * Tests how answers about a frame already sent move the current transaction on. It covers routing
 * table responses through HMIPRouteManagementHandler, ICMP destination unreachable frames through
 * CompressedICMPHandler, and ROUTED adapter answers with RoutingResendTimeoutHandler. Each test
 * first makes a one-frame transaction current with sendToDevice, then feeds in answers. It checks
 * the task taken next, the WORKER and BACKEND messages, and whether the transaction ended.
 */
package de.eq3.cbcs.server.core.framehandling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.AnswerType;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddressType;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPFrame;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPFrameType;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPHeader;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementCommandType;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementHeader;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableRequestFrame;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableResponse;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableResponseFrame;
import de.eq3.cbcs.server.core.internal.HMIPAdapterResponseListener;
import de.eq3.cbcs.server.core.vertx.handler.RoutingResendTimeoutHandler;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceValuesNotificationDTO;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RoutingAndICMPTest extends FrameHandlingFixture {

	private static final String SGTIN = "3014F711A0001F5A49A4B1D1";
	private static final String ADDRESS = "123456";

	/** the current transaction: one frame to the device, as the worker has taken it */
	private SendFrameCommand sendToDevice(IHomeMaticIPFrame frame, boolean answerExpected) {
		// The device is added on each call, and each test calls this once.
		addDevice(SGTIN, ADDRESS, PSM);
		ArrayList<Object> tasks = new ArrayList<>();
		tasks.add(new SendFrameCommand(frame, ListenerMode.PERMANENT_LISTENER, answerExpected));
		// Caller backend and request id 5 come back later in the notifications the tests check.
		transactions().addTransaction(new Transaction(tasks, TransactionPriority.AS_SOON_AS_POSSIBLE, "backend", 5, null));
		return (SendFrameCommand) transactions().getNextTask();
	}

	private static HMIPTRXCommAdapterResponse adapterResponse(int transactionId, HMIPTRXResponseType type) {
		HMIPTRXCommAdapterResponse response = new HMIPTRXCommAdapterResponse(AP_ID, transactionId);
		response.setResponsetype(type);
		response.setCommandSuccess(true);
		return response;
	}

	private static IHomeMaticIPFrame routingTable(String router, boolean last, String... destinations) throws Exception {
		RoutingTableResponseFrame frame = new RoutingTableResponseFrame(new RouteManagementHeader(ByteArrayUtils.getBytes(router),
				ByteArrayUtils.getBytes(AP_ADDRESS), RouteManagementCommandType.ROUTING_TABLE_RESPONSE));
		frame.setLastFrame(last);
		for (String destination : destinations) {
			RoutingTableResponse route = new RoutingTableResponse();
			// Addresses are given a 00 prefix for the route entries. The notification shows them
			// without it, for example A00002.
			route.setIpDestinationAddress(new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS, ByteArrayUtils.getBytes("00" + destination)));
			// The next hop of every route is the router that sent the table.
			route.setNextHopAddress(new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS, ByteArrayUtils.getBytes("00" + router)));
			route.setOperationMode(ListenerMode.CYCLIC_LISTENER.getValue());
			route.setDistance((byte) 2);
			route.setNeighbour(true);
			route.setRssi((byte) -70);
			frame.getRouteResponses().add(route);
		}
		return received(frame);
	}

	@Test
	public void routingTableOfTheAskedRouterIsAnsweredAsResponseRoutingTable() throws Exception {
		SendFrameCommand request = sendToDevice(new RoutingTableRequestFrame(new RouteManagementHeader(new byte[3],
				ByteArrayUtils.getBytes(ADDRESS), RouteManagementCommandType.ROUTING_TABLE_REQUEST)), true);
		// An ACK alone does not end a request that expects an answer, so the request stays the
		// current task.
		new HMIPAdapterResponseListener(vertx).responseReceived(adapterResponse(transactions().getCurrentTransactionID(),
				HMIPTRXResponseType.ACK));
		assertSame(request, transactions().getCurrentTask());

		// Two partial tables arrive: one from the asked router with last false, and one marked
		// last from another router, 999999. Neither produces a notification.
		HMIPRouteManagementHandler.handleRouteManagementFrame(accessPoint, routingTable(ADDRESS, false, "A00001"), vertx);
		HMIPRouteManagementHandler.handleRouteManagementFrame(accessPoint, routingTable("999999", true, "B00001"), vertx);
		assertTrue(drain(BACKEND).isEmpty());
		// The asked router's last frame completes the table. One RESPONSE_ROUTING_TABLE holds both
		// of its routes in order of arrival, so index 1 is A00002, and B00001 from the other
		// router is left out.
		HMIPRouteManagementHandler.handleRouteManagementFrame(accessPoint, routingTable(ADDRESS, true, "A00002"), vertx);

		List<JsonObject> tables = only(drain(BACKEND), BackendNotificationType.RESPONSE_ROUTING_TABLE);
		assertEquals(1, tables.size());
		DeviceValuesNotificationDTO table = new DeviceValuesNotificationDTO();
		table.init(tables.get(0));
		assertEquals(SGTIN, table.getDeviceId());
		// Caller and request id are the ones sendToDevice gave the transaction.
		assertEquals("backend", table.getCallerId());
		assertEquals(5, table.getRequestId());
		JsonArray routes = (JsonArray) table.getDeviceParameter(RoutingTableResponseConsolidator.ROUTING_TABLE);
		assertEquals(2, routes.size());
		JsonObject route = routes.getJsonObject(1);
		assertEquals("A00002", route.getString("DESTINATION"));
		assertEquals(ADDRESS, route.getString("NEXT_HOP"));
		assertEquals(2, (int) route.getInteger("DISTANCE"));
		assertEquals("CYCLIC_LISTENER", route.getString("LISTENER_MODE"));
		assertEquals(-70, (int) route.getInteger("RSSI"));
		assertTrue(route.getBoolean("NEIGHBOUR"));
		// the request's transaction is done
		assertNull(transactions().getCurrentTask());
	}

	@Test
	public void destinationUnreachableRetriesTheFrameUntilTheRetriesAreUsedUp() throws Exception {
		SendFrameCommand command = sendToDevice(HomeMaticIPFrameFactory.createAnswer(new byte[3], ByteArrayUtils.getBytes(ADDRESS),
				false, (byte) 1, true, AnswerType.ACK), true);
		ICMPFrame unreachable = (ICMPFrame) received(new ICMPFrame(new ICMPHeader(ByteArrayUtils.getBytes(ADDRESS),
				ByteArrayUtils.getBytes(AP_ADDRESS), ICMPFrameType.DESTINATION_UNREACHABLE)));

		// Each of the MAX_TASK_RETRIES unreachable frames puts the same command back as the next
		// task and sends one WORKER message.
		for (int retry = 0; retry < Transaction.MAX_TASK_RETRIES; retry++) {
			CompressedICMPHandler.handleCompressedICMPFrame(accessPoint, unreachable, vertx);
			assertSame(command, transactions().getNextTask());
		}
		assertEquals(Transaction.MAX_TASK_RETRIES, drain(WORKER).size());
		// While retries remain, no TIMEOUT is sent.
		assertTrue(only(drain(BACKEND), BackendNotificationType.TIMEOUT).isEmpty());

		// One more unreachable frame ends the transaction with a TIMEOUT that carries request id
		// 5.
		CompressedICMPHandler.handleCompressedICMPFrame(accessPoint, unreachable, vertx);
		List<JsonObject> timeouts = only(drain(BACKEND), BackendNotificationType.TIMEOUT);
		assertEquals(1, timeouts.size());
		assertEquals(5, (int) timeouts.get(0).getInteger("request.id"));
		assertNull(transactions().getCurrentTask());
	}

	@Test
	public void routedFrameIsSentAgainWhenItsResendTimerFires() throws Exception {
		SendFrameCommand command = sendToDevice(HomeMaticIPFrameFactory.createAnswer(new byte[3], ByteArrayUtils.getBytes(ADDRESS),
				false, (byte) 1, true, AnswerType.ACK), true);
		new HMIPAdapterResponseListener(vertx).responseReceived(adapterResponse(transactions().getCurrentTransactionID(),
				HMIPTRXResponseType.ROUTED));
		// ROUTED starts a resend timer whose id the transaction keeps. Cancelling it lets the test
		// call the handler itself rather than wait.
		long timerID = transactions().getTimerID();
		vertx.cancelTimer(timerID);
		RoutingResendTimeoutHandler handler = new RoutingResendTimeoutHandler(accessPoint, vertx);

		// a timer of an earlier frame changes nothing
		handler.handle(timerID + 1);
		assertTrue(drain(WORKER).isEmpty());

		// The matching id puts the command back as the next task, with one WORKER message and no
		// backend notification.
		handler.handle(timerID);
		assertSame(command, transactions().getNextTask());
		assertEquals(1, drain(WORKER).size());
		assertTrue(drain(BACKEND).isEmpty());
	}

	@Test
	public void routedResponseAfterItsTransactionEndedIsIgnored() throws Exception {
		sendToDevice(HomeMaticIPFrameFactory.createAnswer(new byte[3], ByteArrayUtils.getBytes(ADDRESS), false, (byte) 1, true,
				AnswerType.ACK), true);
		int transactionId = transactions().getCurrentTransactionID();
		// The transaction ends before the ROUTED answer arrives.
		transactions().finishTransaction();

		// Because its transaction is gone, the answer leads to no backend or worker message.
		new HMIPAdapterResponseListener(vertx).responseReceived(adapterResponse(transactionId, HMIPTRXResponseType.ROUTED));
		assertTrue(drain(BACKEND).isEmpty());
		assertTrue(drain(WORKER).isEmpty());
	}
}
