/*
 * Tests the singleton ESHLightRuntime with the lightify binding added once for the class, and with
 * a new LightifyGateway and user-data folder for each test, before which initialize is called. The
 * first test scans, checks the bridge, the lights and the groups it creates, sends channel
 * commands and checks them on the lamps, then deletes things. The second test adds gateways by
 * address, sends a command after the gateway drops its connections, and re-initializes to check
 * that the same things come back from user data, offline.
 */
package de.eq3.eshlight.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.eq3.esh.binding.lightify.LightifyBindingConstants;
import de.eq3.esh.binding.lightify.handler.LightStatusListener;
import de.eq3.esh.binding.lightify.handler.LightifyBridgeHandler;
import de.eq3.esh.binding.lightify.internal.LightifyHandlerFactory;
import de.eq3.esh.binding.lightify.internal.discovery.LightifyGatewayDiscovery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.smarthome.core.library.types.DecimalType;
import org.eclipse.smarthome.core.library.types.HSBType;
import org.eclipse.smarthome.core.library.types.OnOffType;
import org.eclipse.smarthome.core.thing.ChannelUID;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingStatus;
import org.eclipse.smarthome.core.thing.ThingStatusDetail;
import org.eclipse.smarthome.core.types.Command;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

import se.m7n.lightify.Connection;
import se.m7n.lightify.Group;
import se.m7n.lightify.Light;
import standin.lightify.LightifyGateway;

public class ESHLightRuntimeTest {

	private static final String BRIDGE = "lightify:bridge:OL-BRG-0001";
	private static final String WOHNZIMMER = "lightify:0x000A:OL-BRG-0001:84182600000A1B01";
	private static final String PLUG = "lightify:0x0010:OL-BRG-0001:84182600000A1B04";
	private static final String GROUP_ALL = "lightify:0x000A:OL-BRG-0001:1";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * getInstance gives one runtime for the JVM; the field is static, so the binding added in the
	 * BeforeClass method is there for every test.
	 */
	private static final ESHLightRuntime runtime = ESHLightRuntime.getInstance();
	private LightifyGateway gateway;

	@BeforeClass
	public static void addBinding() {
		System.setProperty("Lightify.Discovery.Hosts", "127.0.0.1");
		LightifyHandlerFactory factory = new LightifyHandlerFactory();
		// The factory is activated before it is handed to the runtime together with the discovery.
		factory.activate(new ComponentContext(new BundleContext()));
		runtime.addBinding("lightify", factory, new LightifyGatewayDiscovery());
	}

	@Before
	public void initialize() throws Exception {
		gateway = new LightifyGateway(0);
		// Each test has its own gateway and port, so the static Connection.gatewayPort is set
		// again each time.
		Connection.gatewayPort = gateway.getPort();
		// Each test gets a new temporary folder, and the second test's re-initialize reads things
		// back from that same folder.
		System.setProperty("smarthome.userdata", folder.getRoot().getPath());
		runtime.initialize(event -> {
		});
	}

	@After
	public void stopGateway() throws Exception {
		gateway.close();
	}

	@Test
	public void scannedLightsAndGroupsBecomeThingsThatTakeCommands() throws Exception {
		runtime.scan("lightify");

		assertEquals(1, runtime.getBridges("lightify").size());
		assertEquals(ThingStatus.ONLINE, runtime.getThing(BRIDGE).getStatus());
		assertEquals(7, runtime.getThings("lightify").size()); // gateway, 4 lights, 2 groups
		Thing wohnzimmer = runtime.getThing(WOHNZIMMER);
		assertEquals("Wohnzimmer", wohnzimmer.getLabel());
		assertEquals(ThingStatus.ONLINE, wohnzimmer.getStatus());
		assertEquals("All", runtime.getThing(GROUP_ALL).getLabel());
		List<String> replayed = new ArrayList<>(); // what a listener registering now hears of
		((LightifyBridgeHandler) runtime.getThing(BRIDGE).getHandler()).registerLightListener(new LightStatusListener() {
			public void onLightStateChanged(Connection connection, Light light) {}
			public void onLightRemoved(Connection connection, Light light) {}
			public void onLightAdded(Connection connection, Light light) { replayed.add(light.name()); }
			public void onGroupAdded(Connection connection, Group group) { replayed.add(group.name()); }
		});
		// containsAll rather than equals, so other lights may be replayed as well.
		assertTrue(replayed.toString(), replayed.containsAll(Arrays.asList("Flur", "All", "Wohnen")));

		send(WOHNZIMMER, "switch", OnOffType.ON);
		send(WOHNZIMMER, "brightness", new DecimalType(40));
		send(WOHNZIMMER, "color", HSBType.fromRGB(255, 64, 0));
		send(WOHNZIMMER, "temperature", new DecimalType(3000));
		LightifyGateway.Lamp lamp = gateway.lamp("Wohnzimmer");
		assertTrue(lamp.on);
		assertEquals(40, lamp.luminance);
		assertEquals("255,64,0", lamp.red + "," + lamp.green + "," + lamp.blue);
		assertEquals(3000, lamp.temperature);
		wohnzimmer.getConfiguration().put("SOFTONOFF", new BigDecimal("0.5"));
		send(WOHNZIMMER, "switch", OnOffType.OFF); // fades out in 0.5 s
		// SOFTONOFF 0.5 s becomes step time 5, tenths of a second, and switching off sets
		// luminance to 0.
		assertEquals("0 in 5", lamp.luminance + " in " + lamp.stepTime);
		assertFalse(gateway.lamp("Plug 01").on);
		// A command on group All reaches the plug, which was off before.
		send(GROUP_ALL, "switch", OnOffType.ON);
		assertTrue(gateway.lamp("Plug 01").on);

		Thing plug = runtime.getThing(PLUG);
		// After deleteThing the plug is gone from getThing and getThings, and the object still
		// held reports REMOVED.
		runtime.deleteThing(plug);
		assertNull(runtime.getThing(PLUG));
		assertFalse(runtime.getThings().contains(plug));
		assertEquals(ThingStatus.REMOVED, plug.getStatus());
		runtime.deleteThing(runtime.getThing(BRIDGE));
		Connection.gatewayPort = 0; // the gateway is gone: a scan finds neither it nor the plug
		runtime.scan("lightify");
		// With the bridge deleted and no gateway reachable, the scan must not create the plug
		// again.
		assertNull(runtime.getThing(PLUG));
	}

	@Test
	public void thingsOfAGatewayAddedByAddressSurviveAReconnectAndARestart() throws Exception {
		// findGateway adds gateways from serial and properties without a scan; the things of the
		// gateway that is accepted total 7.
		runtime.findGateway("lightify", LightifyBindingConstants.THING_TYPE_BRIDGE, "OL-BRG-0001",
				gatewayProperties("OL-BRG-0001"));
		runtime.findGateway("lightify", LightifyBindingConstants.THING_TYPE_BRIDGE, "OL-BRG-0002",
				gatewayProperties("OL-BRG-0002"));
		assertEquals(1, runtime.getBridges("lightify").size()); // a second gateway is refused
		Set<String> things = uids();
		assertEquals(7, things.size());

		gateway.dropConnections(); // the bridge's next command connects anew
		send(GROUP_ALL, "switch", OnOffType.ON);
		// Flur being on shows that the group command went through the new connection.
		assertTrue(gateway.lamp("Flur").on);

		// Closing the gateway and re-initializing acts as a restart: the things come back with the
		// same UIDs, labels and properties, the bridge is OFFLINE and the group reports
		// BRIDGE_OFFLINE.
		gateway.close();
		runtime.initialize(event -> {
		});
		assertEquals(things, uids());
		Thing group = runtime.getThing("lightify:0x000A:OL-BRG-0001:2");
		assertEquals("Wohnen", group.getLabel());
		assertEquals("true", group.getProperties().get(LightifyBindingConstants.GROUP));
		assertEquals("http://127.0.0.1:80", runtime.getThing(BRIDGE).getProperties().get(LightifyBindingConstants.URL));
		assertEquals(ThingStatus.OFFLINE, runtime.getThing(BRIDGE).getStatus());
		assertEquals(ThingStatusDetail.BRIDGE_OFFLINE, group.getStatusInfo().getStatusDetail());
	}

	private static void send(String thingUID, String channel, Command command) {
		// The thing is looked up first so that the ChannelUID uses its ThingUID; for a UID that is
		// not registered, getThing returns null and this line throws.
		runtime.sendCommand(new ChannelUID(runtime.getThing(thingUID).getUID(), channel), command);
	}

	private static Map<String, Object> gatewayProperties(String serial) {
		Map<String, Object> properties = new HashMap<>();
		// The URL is read back from the bridge's properties after the re-initialize.
		properties.put(LightifyBindingConstants.URL, "http://127.0.0.1:80");
		properties.put(LightifyBindingConstants.SERIAL_NUMBER, serial);
		return properties;
	}

	private static Set<String> uids() {
		// UIDs are collected as strings so that the sets from before and after initialize compare
		// by value.
		Set<String> uids = new HashSet<>();
		for (Thing thing : runtime.getThings()) {
			uids.add(thing.getUID().getAsString());
		}
		return uids;
	}
}
