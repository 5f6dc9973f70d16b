/*
 * Starts the server once for the whole class, with LightifyGateway, HueBridgeServer and LogicLayer
 * servers set up first. Each test drives the virtual-devices interface over XML-RPC and watches
 * what LogicLayer records and what the lamps receive. call builds a new client for every request
 * on VirtualDevices.Callback.Port. await polls a condition every 50 ms, and met treats an
 * UncheckedIOException as not yet met, so checks can span a server start or restart.
 * NAME_ASCENDING order runs the hue test first, then the lightify test, then the unknown-address
 * test.
 */
package de.eq3.ccu.eshbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.eq3.cbcs.legacy.bidcos.rpc.IServiceApi;
import de.eq3.cbcs.legacy.bidcos.rpc.VertxRpcFactory;
import de.eq3.cbcs.legacy.communication.rpc.RpcFault;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.legacy.communication.rpc.RpcType;
import de.eq3.cbcs.server.core.ServerFixture;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import se.m7n.lightify.Connection;
import standin.hue.HueBridgeServer;
import standin.lightify.LightifyGateway;
import standin.rega.LogicLayer;

/**
 * The virtual-device side as the start sets it going, with the Lightify gateway, the hue bridge and the CCU logic
 * layer stand-ins, called as the logic layer calls it: XML-RPC on {@code VirtualDevices.Callback.Port}.
 * The lightify test restarts the server, whose ESH runtime is one per JVM: the hue bridge is found before.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HmESHBridgeTest {

	/**
	 * A class rule gives one server to all three methods, so what an earlier method leaves behind,
	 * such as the found hue bridge, is still there in later ones.
	 */
	@ClassRule
	public static ServerFixture fixture = new ServerFixture();

	private static LightifyGateway gateway;
	private static HueBridgeServer hue;
	private static LogicLayer rega;

	@BeforeClass
	public static void start() throws Exception {
		gateway = new LightifyGateway(0);
		// Connection.gatewayPort is static, so it is set before the server starts and holds for
		// every Connection in this JVM.
		Connection.gatewayPort = gateway.getPort();
		hue = new HueBridgeServer(0);
		rega = new LogicLayer(0);
		// The discovery host, the lookup URL and the logic-layer URL are set before fixture.start,
		// so the started server sees them.
		System.setProperty("Lightify.Discovery.Hosts", "127.0.0.1");
		System.setProperty("Hue.Nupnp.Url", hue.getNupnpUrl());
		fixture.settings().setProperty("VirtualDevices.Rega.Url", rega.getUrl());
		fixture.start();
		// No call is made before this log line appears.
		fixture.awaitLog("virtual devices served on port");
	}

	@AfterClass
	public static void stop() throws Exception {
		gateway.close();
		hue.close();
		rega.close();
	}

	@Test(timeout = 60000)
	public void lightifyLightsAndGroupsBecomeAnnouncedDevicesThatDriveTheLamps() throws Exception {
		// scanGateway starts a scan that isScanning reports as running; devices then reach the
		// logic layer while the scan goes on, so each one is awaited.
		call("scanGateway", "lightify");
		assertEquals(true, call("isScanning"));
		String[] devices = { "OL-OL-BRG-0001", "OL-Wohnzimmer", "OL-Kueche", "OL-Flur", "OL-Plug 01", "OL-All",
				"OL-Wohnen" };
		for (String device : devices) {
			await(() -> rega.devices.containsKey(device + ":1"));
		}
		assertEquals("VIR-LG-RGBW-DIM", ((Map<?, ?>) call("getDeviceDescription", "OL-Wohnzimmer")).get("TYPE"));
		assertEquals("VIR-LG-GROUP", rega.devices.get("OL-All").getType());
		// Each of the 7 OL- devices is expected to add 3 entries to listDevices, 21 in all.
		assertEquals(devices.length * 3, Arrays.stream((Object[]) call("listDevices"))
				.filter(description -> ((Map<?, ?>) description).get("ADDRESS").toString().startsWith("OL-")).count());
		await(() -> "ONLINE".equals(rega.values.get("OL-Wohnzimmer:1.ConnectionState")));
		assertEquals(7, call("getLightifyThingCount"));
		assertEquals("127.0.0.1", call("getGatewayIP", "lightify"));
		assertEquals(true, call("isDeviceAvailable", "OL-Kueche"));
		assertEquals(false, call("isDeviceAvailable", "OL-Bad"));
		// Waits until the scan reports that it has finished before any value is changed.
		await(() -> Boolean.FALSE.equals(call("isScanning")));

		call("putParamset", "OL-Wohnzimmer:1", "MASTER", struct("SOFTONOFF", 1.5));
		call("putParamset", "OL-Wohnzimmer:1", "VALUES", struct("LEVEL", 0.4, "RGBW", "rgb(255,64,0,255)"));
		call("setValue", "OL-Wohnzimmer:1", "WHITE", 3000.0);
		call("setValue", "OL-Flur:1", "LEVEL", 0.0);
		LightifyGateway.Lamp lamp = gateway.lamp("Wohnzimmer");
		// WHITE was sent last, so the test waits for the lamp to reach 3000 before reading its
		// other fields.
		await(() -> lamp.temperature == 3000);
		// LEVEL 0.4 is expected as luminance 40, and SOFTONOFF 1.5 as step time 15 (tenths of a
		// second); the first three parts of the RGBW text become red, green and blue.
		assertEquals("40/15 255,64,0", lamp.luminance + "/" + lamp.stepTime + " " + lamp.red + "," + lamp.green + ","
				+ lamp.blue);
		assertEquals(0, gateway.lamp("Flur").luminance);
		assertEquals(0.4, call("getValue", "OL-Wohnzimmer:1", "LEVEL"));
		assertEquals(1.5, ((Map<?, ?>) call("getParamset", "OL-Wohnzimmer:1", "MASTER")).get("SOFTONOFF"));

		// Deleting the plug removes it from the logic layer and lowers the thing count from 7 to
		// 6; scanDevices then brings it back from the gateway.
		call("deleteDevice", "OL-Plug 01", 0);
		assertTrue(rega.deleted.containsKey("OL-Plug 01:1"));
		await(() -> Integer.valueOf(6).equals(call("getLightifyThingCount")));
		assertEquals(false, call("isDeviceAvailable", "OL-Plug 01"));
		call("scanDevices", "lightify");
		await(() -> rega.devices.containsKey("OL-Plug 01:1"));

		// Deleting the bridge device clears the gateway IP to an empty string; addLightifyGateway
		// then brings back the bridge and Flur, and 7 things again.
		call("deleteDevice", "OL-OL-BRG-0001", 0);
		call("deleteDevice", "OL-Flur", 0);
		await(() -> "".equals(call("getGatewayIP", "lightify")));
		call("addLightifyGateway", "lightify", "127.0.0.1");
		await(() -> rega.devices.containsKey("OL-OL-BRG-0001") && rega.devices.containsKey("OL-Flur"));
		await(() -> Integer.valueOf(7).equals(call("getLightifyThingCount")));

		// after a restart, the stored bridge's discovery brings back a lamp no longer stored, and the devices are ONLINE
		call("deleteDevice", "OL-Plug 01", 0);
		// Only the server restarts; the other servers keep running, and await rides over the calls
		// that fail while the server comes up.
		fixture.restart();
		await(() -> rega.devices.containsKey("OL-Plug 01:1"));
		await(() -> "ONLINE".equals(call("getValue", "OL-Wohnzimmer:1", "ConnectionState")));
	}

	@Test(timeout = 60000)
	public void hueBridgeFoundThroughTheLookupServiceBringsLightsToSwitchDimAndColour() throws Exception {
		// The hue bridge is reached through the Hue.Nupnp.Url lookup set before start; four
		// devices are expected.
		call("scanGateway", "hue");
		for (String device : new String[] { "HU-Philips hue", "HU-Sofa", "HU-Esstisch", "HU-Stecker" }) {
			await(() -> rega.devices.containsKey(device));
		}
		assertEquals(4, call("getHueThingCount"));
		assertEquals("127.0.0.1:" + hue.getPort(), call("getGatewayIP", "hue"));
		assertEquals("VIR-LG-DIM", rega.devices.get("HU-Esstisch").getType());

		call("setValue", "HU-Sofa:1", "LEVEL", 0.5);
		call("putParamset", "HU-Sofa:1", "VALUES", struct("RGBW", "rgb(0,0,255,0)", "WHITE", 2500));
		call("setValue", "HU-Esstisch:1", "LEVEL", 0.3);
		call("setValue", "HU-Stecker:1", "LEVEL", 1.0);
		HueBridgeServer.Lamp sofa = hue.lamps.get("1");
		// The expected numbers follow from the values sent: blue is hue 240 degrees once the 0 to
		// 65535 scale is multiplied by 360/65535, and WHITE 2500 K is 1000000 / 2500 = 400 mired;
		// bri 76 for LEVEL 0.3 matches 0.3 * 254 rounded down.
		assertEquals("true 254 240 400", sofa.on + " " + sofa.bri + " " + sofa.hue * 360 / 65535 + " " + sofa.ct);
		assertEquals("true 76 true", hue.lamps.get("2").on + " " + hue.lamps.get("2").bri + " " + hue.lamps.get("3").on);
		call("setValue", "HU-Sofa:1", "LEVEL", 0.0);
		// LEVEL 0 turns the lamp off rather than only dimming it.
		assertFalse(sofa.on);
	}

	@Test
	public void unknownAddressAnswersAFault() throws Exception {
		try {
			call("getValue", "OL-Bad:1", "LEVEL");
			fail();
		} catch (RpcFault e) {
			// An address the server does not know is expected to come back as RpcFault with code
			// -2.
			assertEquals(-2, e.getCode());
		}
	}

	/** calls the interface "VirtualDevices" of the server as the logic layer does */
	private static Object call(String method, Object... params) {
		try {
			// The client is built anew for every call, and an IOException is rethrown unchecked so
			// that met can count a refused connection as not yet.
			return VertxRpcFactory.rpcClient(VertxRpcFactory.httpClient(RpcType.XmlRpc, IServiceApi.class, "http://127.0.0.1:"
					+ fixture.settings().getProperty("VirtualDevices.Callback.Port") + "/", "ISO-8859-1"))
					.call(method, params, Object.class);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static RpcStruct struct(Object... keysAndValues) {
		RpcStruct set = new RpcStruct();
		// keysAndValues must alternate String key and value and have an even length.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			set.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return set;
	}

	/** waits for the condition; a call the server does not take yet (it is starting) counts as not yet */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// There is no limit here; the test's own timeout ends a wait that never succeeds.
		while (!met(condition)) {
			Thread.sleep(50);
		}
	}

	private static boolean met(BooleanSupplier condition) {
		try {
			return condition.getAsBoolean();
		} catch (UncheckedIOException e) {
			return false;
		}
	}
}
