/*
 * Every test starts a fresh server wired to a BidCosRfService and a LogicLayer, then drives member
 * devices through a line-based control socket of the BidCos service, where each command line must
 * be answered with OK. Group values are read as LogicLayer received them, under keys such as
 * INT0000001:1.ACTUAL_TEMPERATURE. MASTER values are read straight from the server's virtual
 * device holder. The tests cover averaging, the priority of a reachable wall thermostat, the
 * mapping of numbers to booleans, and membership changes through new, deleted and replaced
 * devices.
 */
package de.eq3.ccu.groupdevice.service;

import static org.junit.Assert.assertEquals;

import de.eq3.cbcs.legacy.bidcos.rpc.IServiceApi;
import de.eq3.cbcs.legacy.bidcos.rpc.VertxRpcFactory;
import de.eq3.cbcs.legacy.communication.rpc.RpcType;
import de.eq3.cbcs.server.core.ServerFixture;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import standin.bidcos.BidCosRfService;
import standin.rega.LogicLayer;

/**
 * The group-device jobs, from the start: the BidCos-RF stand-in reports member devices, the group's virtual device
 * INT0000001 (group 1 of the shipped data: wall thermostat LEQ0000001, radiator thermostats LEQ0000002/3, window
 * handle LEQ0000004) follows, as the logic-layer stand-in hears.
 */
public class GroupDeviceJobsTest {

	private static final String GROUP = "INT0000001";

	/**
	 * A method rule, not a class rule: each test gets its own server, so member values do not
	 * carry over from one test to the next.
	 */
	@Rule
	public ServerFixture fixture = new ServerFixture();

	private BidCosRfService bidCos;
	private LogicLayer rega;
	private Socket control;
	private BufferedReader replies;
	private PrintWriter commands;

	@Before
	public void start() throws Exception {
		bidCos = new BidCosRfService(0, 0);
		rega = new LogicLayer(0);
		fixture.settings().setProperty("VirtualDevices.BidCos.Url", "http://127.0.0.1:" + bidCos.getPort() + "/");
		fixture.settings().setProperty("VirtualDevices.Rega.Url", rega.getUrl());
		fixture.start();
		// The control socket is opened only after this log line has appeared.
		fixture.awaitLog("BidCos callbacks registered");
		control = new Socket("127.0.0.1", bidCos.getControlPort());
		// A 15 s read timeout turns a missing OK into a SocketTimeoutException instead of a hang.
		control.setSoTimeout(15000);
		replies = new BufferedReader(new InputStreamReader(control.getInputStream()));
		// With autoFlush true, println sends each command at once.
		commands = new PrintWriter(control.getOutputStream(), true);
	}

	@After
	public void stop() throws Exception {
		control.close();
		bidCos.close();
		rega.close();
	}

	private void send(String... lines) throws Exception {
		for (String line : lines) {
			commands.println(line);
			// The command line serves as the assertion message, and the OK is read before the next
			// line is sent, so commands run one at a time.
			assertEquals(line, "OK", replies.readLine());
		}
	}

	private Object value(int channel, String key) {
		// For example, value(1, "ACTUAL_TEMPERATURE") reads INT0000001:1.ACTUAL_TEMPERATURE, and
		// gives null if it was never reported.
		return rega.values.get(GROUP + ":" + channel + "." + key);
	}

	@Test
	public void eventOfMemberSetsAggregatedGroupValue() throws Exception {
		send("event LEQ0000002:0 UNREACH false", "event LEQ0000003:0 UNREACH false",
				"event LEQ0000002:4 ACTUAL_TEMPERATURE 20.0", "event LEQ0000003:4 ACTUAL_TEMPERATURE 22.0");
		// Both radiator thermostats are reachable, so 20.0 and 22.0 average to 21.0.
		assertEquals(21.0, value(1, "ACTUAL_TEMPERATURE"));
		// as the logic layer reads it
		assertEquals(21.0, VertxRpcFactory.rpcClient(VertxRpcFactory.httpClient(RpcType.XmlRpc, IServiceApi.class, "http://127.0.0.1:"
				+ fixture.settings().getProperty("VirtualDevices.Callback.Port") + "/", "ISO-8859-1"))
				.call("getValue", new Object[] { GROUP + ":1", "ACTUAL_TEMPERATURE" }, Object.class));
		// the reachable wall thermostat has the better priority
		send("event LEQ0000001:0 UNREACH false", "event LEQ0000001:2 ACTUAL_TEMPERATURE 19.5");
		// Once the wall thermostat is reachable, its 19.5 replaces the average.
		assertEquals(19.5, value(1, "ACTUAL_TEMPERATURE"));
		send("event LEQ0000001:0 UNREACH true", "event LEQ0000002:4 ACTUAL_TEMPERATURE 21.0");
		// With the wall thermostat unreachable again, the value is the average of 21.0 and 22.0,
		// which is 21.5.
		assertEquals(21.5, value(1, "ACTUAL_TEMPERATURE"));
		// Expected false while the wall thermostat is unreachable and both radiator thermostats
		// are reachable.
		assertEquals(false, value(0, "UNREACH"));
		// integer (window handle TILTED) and option (CONTROL_MODE BOOST) to boolean
		send("event LEQ0000004:0 UNREACH false", "event LEQ0000004:1 STATE 1", "event LEQ0000002:4 CONTROL_MODE 3");
		// STATE 1 is expected as WINDOW_OPEN true and CONTROL_MODE 3 as BOOST_MODE true; the next
		// send uses STATE 0 and CONTROL_MODE 1, which are expected as false.
		assertEquals(true, value(1, "WINDOW_OPEN"));
		assertEquals(true, value(1, "BOOST_MODE"));
		send("event LEQ0000004:1 STATE 0", "event LEQ0000002:4 CONTROL_MODE 1");
		assertEquals(false, value(1, "WINDOW_OPEN"));
		assertEquals(false, value(1, "BOOST_MODE"));
	}

	@Test
	public void masterChangeOfMemberReachesGroupConfiguration() throws Exception {
		// A MASTER change on one member is checked in the group's channel 1 MASTER paramset inside
		// the server, not in LogicLayer.
		send("master LEQ0000002 TEMPERATURE_COMFORT 22.5");
		assertEquals(22.5, fixture.server().getVirtualDeviceHolder().getVirtualDevice(GROUP).getVirtualChannel(GROUP + ":1")
				.getParamset("MASTER").get("TEMPERATURE_COMFORT"));
	}

	@Test
	public void newDevicesInitialisesGroupFromMemberValues() throws Exception {
		// After newDevices, the group takes its members' values: the reachable wall thermostat's
		// 18.5 wins over 23.0.
		send("value LEQ0000001:0 UNREACH false", "value LEQ0000001:2 ACTUAL_TEMPERATURE 18.5",
				"value LEQ0000002:0 UNREACH false", "value LEQ0000002:4 ACTUAL_TEMPERATURE 23.0",
				"newDevices LEQ0000002 HM-CC-RT-DN");
		assertEquals(18.5, value(1, "ACTUAL_TEMPERATURE"));
	}

	@Test
	public void deleteDevicesRemovesMemberFromGroups() throws Exception {
		send("event LEQ0000001:0 UNREACH false", "event LEQ0000001:2 ACTUAL_TEMPERATURE 19.0",
				"event LEQ0000002:0 UNREACH false", "event LEQ0000002:4 ACTUAL_TEMPERATURE 22.0");
		assertEquals(19.0, value(1, "ACTUAL_TEMPERATURE"));
		// After deleteDevices, LEQ0000001's later 17.0 is ignored; LEQ0000003 never reported a
		// temperature here, so the group shows LEQ0000002's 23.0 alone.
		send("deleteDevices LEQ0000001", "event LEQ0000002:4 ACTUAL_TEMPERATURE 23.0", "event LEQ0000001:2 ACTUAL_TEMPERATURE 17.0");
		assertEquals(23.0, value(1, "ACTUAL_TEMPERATURE"));
	}

	@Test
	public void replaceDeviceSwapsMember() throws Exception {
		send("newDevices LEQ0000009 HM-CC-RT-DN", "replaceDevice LEQ0000002 LEQ0000009",
				"event LEQ0000009:0 UNREACH false", "event LEQ0000009:4 ACTUAL_TEMPERATURE 24.0",
				"event LEQ0000002:0 UNREACH false", "event LEQ0000002:4 ACTUAL_TEMPERATURE 10.0");
		// Only the new member's 24.0 counts, since an average that included the replaced member's
		// 10.0 would be 17.0.
		assertEquals(24.0, value(1, "ACTUAL_TEMPERATURE"));
	}
}
