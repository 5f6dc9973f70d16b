package de.eq3.ccu.eshbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.server.core.ServerFixture;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import se.m7n.lightify.Connection;
import standin.hue.HueBridgeServer;
import standin.lightify.LightifyGateway;
import standin.rega.LogicLayer;

/**
 * The virtual-device side as the start sets it going, with the Lightify gateway, the hue bridge and the CCU logic
 * layer stand-ins.
 */
public class HmESHBridgeTest {

	@ClassRule
	public static ServerFixture fixture = new ServerFixture();

	private static final HmESHBridge bridge = HmESHBridge.getInstance();
	private static LightifyGateway gateway;
	private static HueBridgeServer hue;
	private static LogicLayer rega;

	@BeforeClass
	public static void start() throws Exception {
		gateway = new LightifyGateway(0);
		Connection.gatewayPort = gateway.getPort();
		hue = new HueBridgeServer(0);
		rega = new LogicLayer(0);
		System.setProperty("Lightify.Discovery.Hosts", "127.0.0.1");
		System.setProperty("Hue.Nupnp.Url", hue.getNupnpUrl());
		fixture.settings().setProperty("VirtualDevices.Rega.Url", rega.getUrl());
		fixture.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		gateway.close();
		hue.close();
		rega.close();
	}

	@Test(timeout = 60000)
	public void lightifyLightsAndGroupsBecomeAnnouncedDevicesThatDriveTheLamps() throws Exception {
		bridge.scanGateway("lightify");
		assertTrue(bridge.isScanning());
		String[] devices = { "OL-OL-BRG-0001", "OL-Wohnzimmer", "OL-Kueche", "OL-Flur", "OL-Plug 01", "OL-All",
				"OL-Wohnen" };
		for (String device : devices) {
			await(() -> rega.devices.containsKey(device + ":1"));
		}
		assertEquals("VIR-LG-RGBW-DIM", rega.devices.get("OL-Wohnzimmer").getType());
		assertEquals("VIR-LG-GROUP", rega.devices.get("OL-All").getType());
		await(() -> "ONLINE".equals(rega.values.get("OL-Wohnzimmer:1.ConnectionState")));
		assertEquals(7, bridge.getLightifyThingCount());
		assertEquals(7, bridge.getDevices("lightify").size());
		assertEquals("127.0.0.1", bridge.getGatewayIP("lightify"));
		assertTrue(bridge.isDeviceAvailable("OL-Kueche"));
		assertFalse(bridge.isDeviceAvailable("OL-Bad"));
		await(() -> !bridge.isScanning());

		putParamset("OL-Wohnzimmer", "MASTER", "SOFTONOFF", 1.5);
		putParamset("OL-Wohnzimmer", "VALUES", "LEVEL", 0.4, "RGBW", "rgb(255,64,0,255)", "WHITE", 3000.0);
		putParamset("OL-Flur", "VALUES", "LEVEL", 0);
		LightifyGateway.Lamp lamp = gateway.lamp("Wohnzimmer");
		await(() -> lamp.temperature == 3000);
		assertEquals("40/15 255,64,0", lamp.luminance + "/" + lamp.stepTime + " " + lamp.red + "," + lamp.green + ","
				+ lamp.blue);
		assertEquals(0, gateway.lamp("Flur").luminance);

		delete("OL-Plug 01");
		assertTrue(rega.deleted.containsKey("OL-Plug 01:1"));
		assertFalse(rega.devices.containsKey("OL-Plug 01"));
		assertEquals(6, bridge.getLightifyThingCount());
		assertNull(bridge.getDevice("OL-Plug 01"));
		bridge.scanDevices("lightify");
		await(() -> rega.devices.containsKey("OL-Plug 01:1"));

		delete("OL-OL-BRG-0001");
		delete("OL-Flur");
		assertEquals(null, bridge.getGatewayIP("lightify"));
		bridge.addLightifyGateway("lightify", "127.0.0.1");
		await(() -> rega.devices.containsKey("OL-OL-BRG-0001") && rega.devices.containsKey("OL-Flur"));
		assertEquals(7, bridge.getLightifyThingCount());
	}

	@Test(timeout = 60000)
	public void hueBridgeFoundThroughTheLookupServiceBringsLightsToSwitchAndDim() throws Exception {
		bridge.scanGateway("hue");
		for (String device : new String[] { "HU-Philips hue", "HU-Sofa", "HU-Esstisch", "HU-Stecker" }) {
			await(() -> rega.devices.containsKey(device));
		}
		assertEquals(4, bridge.getHueThingCount());
		assertEquals("127.0.0.1:" + hue.getPort(), bridge.getGatewayIP("hue"));
		assertEquals("VIR-LG-DIM", rega.devices.get("HU-Esstisch").getType());

		putParamset("HU-Sofa", "VALUES", "LEVEL", 0.5);
		putParamset("HU-Esstisch", "VALUES", "LEVEL", 0.3);
		putParamset("HU-Stecker", "VALUES", "LEVEL", 1.0);
		HueBridgeServer.Lamp sofa = hue.lamps.get("1");
		assertEquals("true 127 true 76 true", sofa.on + " " + sofa.bri + " " + hue.lamps.get("2").on + " "
				+ hue.lamps.get("2").bri + " " + hue.lamps.get("3").on);
		putParamset("HU-Sofa", "VALUES", "LEVEL", 0.0);
		assertFalse(sofa.on);
	}

	/** writes the values to the state channel of the device, as the virtual-device layer does */
	private static void putParamset(String device, String paramsetKey, Object... keysAndValues) {
		RpcStruct set = new RpcStruct();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			set.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		VirtualDevice virtualDevice = bridge.getDevice(device);
		virtualDevice.getVirtualChannel(device + ":1").putParamset(paramsetKey, set);
	}

	/** deletes the virtual device, telling the logic layer and its listeners */
	private static void delete(String device) {
		ThingDeviceService.getInstance().removeDevice(((ThingDevice) bridge.getDevice(device)).getThing());
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		while (!condition.getAsBoolean()) {
			Thread.sleep(50);
		}
	}
}
