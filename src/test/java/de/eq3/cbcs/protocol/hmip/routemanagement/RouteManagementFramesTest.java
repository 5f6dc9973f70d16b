/*
 * Parses one route response and checks the route management header and its single route entry:
 * protocol version, command type, destination and next-hop addresses, router and mode flags, and
 * distance.
 */
package de.eq3.cbcs.protocol.hmip.routemanagement;

import static de.eq3.cbcs.protocol.hmip.Frames.RM;
import static de.eq3.cbcs.protocol.hmip.Frames.parse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddressType;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import org.junit.Test;

public class RouteManagementFramesTest {

	@Test
	public void routeResponseDecodesAddressesAndHeader() throws Exception {
		// protocol version 16 (top bit set), route response
		RouteResponseFrame frame = (RouteResponseFrame) parse(RM + "81 00 112233 00 445566 40 12");

		RouteManagementHeader header = (RouteManagementHeader) frame.getHeader();
		// 0x81 = 1000 0001 must yield version 16 and the ROUTE_RESPONSE command.
		assertEquals(16, header.getProtocolVersion());
		assertEquals(RouteManagementCommandType.ROUTE_RESPONSE, header.getFrameType());
		RouteResponse route = frame.getRouteResponses().get(0);
		assertEquals(LinkPartnerAddressType.HM_ADDRESS, route.getIpDestinationAddress().getAddressType());
		assertEquals("112233", ByteArrayUtils.getHexString(route.getIpDestinationAddress().getAddress()));
		assertEquals("445566", ByteArrayUtils.getHexString(route.getNextHopAddress().getAddress()));
		assertTrue(route.isRouter());
		assertTrue(route.isOperationModeValid());
		assertEquals(2, route.getDistance());
	}
}
