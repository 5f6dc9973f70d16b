/*
 * Runs the server through ServerFixture with one access point and three stored devices, then
 * drives the legacy API through an IServiceApi proxy. It checks what the server sends to the radio
 * and to registered callbacks. start writes everything into the store before fixture.start, so the
 * server loads it at boot; PSM and WRC2 are linked to each other. Tests that expect events
 * register a server built by callbackServer, whose calls land as strings in the callbacks queue
 * for awaitCallback to match. Radio traffic is simulated: sentFrame reads the frames the server
 * sent, and fixture.receive injects the device's answers.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.legacy.bidcos.rpc.IServiceApi;
import de.eq3.cbcs.legacy.bidcos.rpc.VertxRpcFactory;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcFault;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.legacy.communication.rpc.RpcType;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.ApplicationFrameType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionCommandFrame;
import de.eq3.cbcs.protocol.hmip.application.StatusData;
import de.eq3.cbcs.protocol.hmip.application.StatusDataType;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceExclusionReadyFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionAcceptFrame;
import de.eq3.cbcs.server.core.InclusionAndAccessPointExchangeTest;
import de.eq3.cbcs.server.core.ServerFixture;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.otau.util.Firmwares;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import standin.keyserver.KeyServer;

/**
 * The legacy XML-RPC API of the started server, called over HTTP with the project's XML-RPC client.
 */
public class LegacyApiTest {
	/**
	 * PSM, with radio address 123456, is linked from its channel 3 to channel 1 of WRC2, with
	 * radio address 234567. start stores this link on both devices.
	 */
	private static final String PSM = "3014F711A0001F5A4993A5F4";
	private static final String WRC2 = "3014F711A0000A9A499AAC8D";
	/** a switch actuator that the server can't reach at once: its changes wait */
	private static final String PSM2 = "3014F711A0001F5A4993A5F5";
	/** a plug to be included */
	private static final String NEW = "3014F711A0001F5A49A4B1D1";

	@Rule
	public ServerFixture fixture = new ServerFixture();

	/**
	 * A proxy for the server's legacy port, which is read from the fixture's settings. Each call
	 * blocks until the HTTP reply arrives.
	 */
	private IServiceApi api;
	/**
	 * Filled by the callback server on Vert.x threads and drained on the test thread.
	 * awaitCallback drops entries that don't match while it waits.
	 */
	private final BlockingQueue<String> callbacks = new LinkedBlockingQueue<>();

	@Before
	public void start() throws Exception {
		// Stored before fixture.start, so the server finds the access point and devices when it
		// boots.
		fixture.store("accesspoints/" + ServerFixture.ACCESS_POINT_ID, new JsonObject().put("address", ServerFixture.ACCESS_POINT_ADDRESS));
		// PSM gets listener mode 0 and the other two get mode 4. The tests treat the mode-4
		// devices as not reachable at once: PSM2's changes wait, and WRC2 is deleted without being
		// asked.
		persistDevice(PSM, "123456", 0x0106, 0, link(3, WRC2, 1, "234567"));
		persistDevice(WRC2, "234567", 0x0101, 4, link(1, PSM, 3, "123456"));
		persistDevice(PSM2, "345678", 0x0106, 4, new JsonArray());
		fixture.start();
		api = VertxRpcFactory.httpClient(RpcType.XmlRpc, IServiceApi.class,
				"http://127.0.0.1:" + fixture.settings().getProperty("Legacy.Port") + "/", "ISO-8859-1");
	}

	@Test
	public void describesDevicesParamsetsAndInterfaces() throws Exception {
		DeviceDescription[] descriptions = api.listDevices();
		assertEquals(3 + 7 + 3 + 7, descriptions.length);
		assertEquals("HmIP-PSM-0106", api.getDeviceDescription(PSM).getType());
		// A channel is addressed as the device id, a colon and the channel number.
		assertEquals("SWITCH_VIRTUAL_RECEIVER", api.getDeviceDescription(PSM + ":3").getType());

		RpcStruct values = api.getParamsetDescription(PSM + ":3", "VALUES");
		assertEquals("BOOL", ((RpcStruct) values.get("STATE")).get("TYPE"));
		assertEquals(7, ((RpcStruct) values.get("STATE")).get("OPERATIONS"));
		// The enum's value names come back as an Object[] and are turned into a string for a
		// single comparison.
		assertEquals("[OFF, ON_DELAY, ON, OFF_DELAY]", Arrays.toString((Object[]) ((RpcStruct) api.getParamsetDescription(PSM + ":3", "MASTER")
				.get("POWERUP_JUMPTARGET")).get("VALUE_LIST")));
		assertEquals("SWITCH_VIRTUAL_RECEIVER_VALUES", api.getParameterSetId(PSM + ":3", "VALUES"));
		assertEquals("SWITCH_VIRTUAL_RECEIVER_MASTER", api.getParameterSetId(PSM + ":3", "MASTER"));

		// listBidcosInterfaces goes through the generic call. It returns an array of structs, and
		// the first one has the access point id as its ADDRESS.
		assertEquals(ServerFixture.ACCESS_POINT_ID, ((RpcStruct) ((Object[]) rawCall("listBidcosInterfaces"))[0]).get("ADDRESS"));
		assertEquals("2.8.6", ((RpcStruct) ((Object[]) rawCall("listBidcosInterfaces"))[0]).get("FIRMWARE_VERSION"));
		assertEquals("1.0.0", api.getVersion());
		try {
			// An address with no stored device gives fault code -2.
			api.getParamsetDescription("3014F711A000000000000000:1", "VALUES");
			fail("unknown address answered");
		} catch (RpcFault e) {
			assertEquals(-2, e.getCode());
		}
		try {
			// setTeam is refused with a fault whose message says the devices don't support it.
			api.setTeam("x", PSM);
			fail("team set");
		} catch (RpcFault e) {
			assertTrue(e.getMessage().startsWith("HmIP devices don't support"));
		}
	}

	@Test
	public void switchesAndTellsTheCallback() throws Exception {
		// The interface id test begins every callback string, so awaitCallback can match whole
		// lines.
		api.registerCallback(callbackServer(), "test");
		// switchTo runs setValue on another thread, because the call returns only after the
		// simulated actuator acknowledges the command.
		switchTo(true, () -> api.setValue(PSM + ":3", "STATE", true));
		awaitCallback("test " + PSM + ":3 STATE true");
		assertEquals(Boolean.TRUE, api.getValue(PSM + ":3", "STATE", null));
		assertEquals(Boolean.TRUE, api.getParameterSet(PSM + ":3", "VALUES", null).get("STATE"));
		// a long press of the linked remote: LONG_JUMP_TARGET is OFF by default
		switchTo(false, () -> api.activateLinkParameterSet(WRC2 + ":1", PSM + ":3", true));
		assertEquals(Boolean.FALSE, api.getValue(PSM + ":3", "STATE", null));
	}

	@Test
	public void setsParamsetsAndLinks() throws Exception {
		api.registerCallback(callbackServer(), "test");
		RpcStruct master = new RpcStruct();
		master.put("POWERUP_JUMPTARGET", "ON");
		// PSM2 can't be reached at once, so the change waits and the server reports CONFIG_PENDING
		// on channel 0 through the callback.
		api.putParameterSet(PSM2 + ":3", "MASTER", master);
		awaitCallback("test " + PSM2 + ":0 CONFIG_PENDING true");
		// The waiting value is already visible when the MASTER set is read back.
		assertTrue(api.getParameterSet(PSM2 + ":3", "MASTER", null).containsKey("POWERUP_JUMPTARGET"));

		// Links channel 2 of WRC2, which has no link at start, to channel 3 of PSM2, with a name
		// and a description.
		api.addLink(WRC2 + ":2", PSM2 + ":3", "light", "hall");
		assertArrayEquals(new String[] { PSM2 + ":3" }, api.getLinkPeers(WRC2 + ":2"));
		// getLinks with flags 0 returns one struct per link. The expected text also fixes the
		// order in which the struct lists its keys.
		assertEquals("[{DESCRIPTION=hall, SENDER=" + WRC2 + ":2, FLAGS=0, RECEIVER=" + PSM2 + ":3, NAME=light}]",
				Arrays.deepToString((Object[]) rawCall("getLinks", PSM2 + ":3", 0)));
		api.setLinkInfo(WRC2 + ":2", PSM2 + ":3", "lamp", "hall");
		assertEquals("lamp", ((Map<?, ?>) rawCall("getLinkInfo", WRC2 + ":2", PSM2 + ":3")).get("NAME"));
		// Passing the sender's address as the paramset key asks for the link parameters of that
		// pair.
		assertTrue(api.getParamsetDescription(PSM2 + ":3", WRC2 + ":2").containsKey("SHORT_JUMP_TARGET"));
		api.removeLink(WRC2 + ":2", PSM2 + ":3");
		// After removeLink the peer list is empty, not null.
		assertArrayEquals(new String[0], api.getLinkPeers(WRC2 + ":2"));
	}

	@Test
	public void reportsServiceMessages() throws Exception {
		// A status frame from WRC2's address with the low-battery flag set. The last argument is
		// the sequence number, as in switchTo.
		StatusFrame status = new StatusFrame(new ApplicationHeader(ByteArrayUtils.getBytes("234567"),
				ByteArrayUtils.getBytes(ServerFixture.ACCESS_POINT_ADDRESS), false, false, ApplicationFrameType.STATUS, (byte) 0x55));
		status.setLowBat(true);
		fixture.receive(status);
		// Waits until the server publishes a notification for WRC2 that mentions LOW_BAT, so the
		// service message exists before it is queried.
		fixture.notification(json -> WRC2.equals(json.getString("device.id")) && json.toString().contains("LOW_BAT"), "LOW_BAT");
		// as the check of cyclic listeners marks a device that stays silent
		fixture.vertx().sharedData().<String, ShareableHMIPDevice> getLocalMap("devicemanagement.hmip.devices").get(WRC2).getChannel(0)
				.setParameterValue("UNREACH", System.currentTimeMillis(), Boolean.TRUE);
		// PSM2's waiting configuration adds the third service message, CONFIG_PENDING.
		RpcStruct master = new RpcStruct();
		master.put("POWERUP_JUMPTARGET", "ON");
		api.putParameterSet(PSM2 + ":3", "MASTER", master);
		// Each message reads as [address, parameter, value], and they are compared as a set so
		// their order doesn't matter. The LOW_BAT from the frame is listed as LOWBAT.
		assertEquals(new HashSet<>(Arrays.asList("[" + WRC2 + ":0, UNREACH, true]", "[" + WRC2 + ":0, LOWBAT, true]",
				"[" + PSM2 + ":0, CONFIG_PENDING, true]")),
				Arrays.stream(api.getServiceMessages()).map(Arrays::toString).collect(Collectors.toSet()));
	}

	@Test
	public void setsTheInstallMode() throws Exception {
		// Install mode for 60 seconds. The remaining time read back stays above 55 as long as the
		// two calls take less than five seconds.
		api.setInstallMode(true, 60, null);
		assertTrue(api.getInstallMode() > 55);
		api.setInstallMode(false, null, null);
		// Switching install mode off reports 0 seconds remaining.
		assertEquals(0, api.getInstallMode());
		RpcStruct entry = new RpcStruct();
		entry.put("ADDRESS", PSM);
		entry.put("KEY_MODE", "LOCAL");
		entry.put("KEY", "00112233445566778899AABBCCDDEEFF");
		// The whitelist holds one struct per device, with address, key mode and key. Here it lists
		// only PSM.
		api.setInstallModeWithWhitelist(true, 30, new RpcStruct[] { entry });
		assertTrue(api.getInstallMode() > 25);
	}

	@Test
	public void pingsTheRegisteredCallback() throws Exception {
		String url = callbackServer();
		api.registerCallback(url, "test");
		// ping makes the server call the callback's event with CENTRAL, PONG and the text of the
		// ping.
		assertTrue(api.ping("me"));
		assertEquals("test CENTRAL PONG me", callbacks.poll(10, TimeUnit.SECONDS));
		// Re-registering the same URL with an empty id means the second ping reaches no callback,
		// so the poll returns null after one second.
		api.registerCallback(url, "");
		api.ping("again");
		assertEquals(null, callbacks.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void includesANewDeviceAndTellsTheCallback() throws Exception {
		// Started on the port the settings give for the key server gateway, and closed in finally
		// even if the inclusion fails.
		KeyServer keyServer = new KeyServer(Integer.parseInt(fixture.settings().getProperty("KeyServer.Gateway.Port")));
		try {
			api.registerCallback(callbackServer(), "test");
			api.setInstallMode(true, 60, null);
			// Install mode is on first, then the device's inclusion request is injected. The
			// server answers with an accept frame naming the new address, and the confirmation
			// step uses that address.
			fixture.receive(InclusionAndAccessPointExchangeTest.request(NEW, true));
			DeviceInclusionAcceptFrame accept = (DeviceInclusionAcceptFrame) fixture.nextSentHomeMaticIPFrame();
			InclusionAndAccessPointExchangeTest.confirm(fixture, ByteArrayUtils.getHexString(accept.getNewDeviceAddress()));
			// The newDevices callback records the address of the first description, the device id
			// NEW.
			awaitCallback("test new " + NEW);
		} finally {
			keyServer.close();
		}
	}

	@Test
	public void loadsSendsAndInstallsFirmware() throws Exception {
		// Writes one firmware image into the server's firmware directory, for version 1.2.3 and
		// for the two device types stored above.
		Files.write(new File(fixture.settings().getProperty("Firmware.Dir"), "image.efw").toPath(),
				Firmwares.image(1, 2, 3, 0x0106, 0x0101).encode().getBytes(StandardCharsets.UTF_8));
		// the remote has its image already, as a delivery before left it
		ShareableHMIPDevice remote = fixture.vertx().sharedData().<String, ShareableHMIPDevice> getLocalMap("devicemanagement.hmip.devices").get(WRC2);
		remote.setUpdateState(HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE);
		remote.setDeliveringFirmwareVersion(0x010203);
		// the plug doesn't answer, its delivery is given up
		fixture.receive("SILENT 123456");
		api.refreshDeployedDeviceFirmwareList();
		// The plug first enters delivery and, once its delivery is given up, falls back to
		// NEW_FIRMWARE_AVAILABLE; the two states are awaited one after the other.
		awaitUpdateState(PSM, HMIPDeviceFirmwareUpdateState.DELIVER_FIRMWARE_IMAGE);
		awaitUpdateState(PSM, HMIPDeviceFirmwareUpdateState.NEW_FIRMWARE_AVAILABLE);
		assertEquals("1.2.3", ((Map<?, ?>) rawCall("getDeviceDescription", PSM)).get("AVAILABLE_FIRMWARE"));

		// updateFirmware starts delivery to the plug again.
		assertTrue(api.updateFirmware(PSM));
		awaitUpdateState(PSM, HMIPDeviceFirmwareUpdateState.DELIVER_FIRMWARE_IMAGE);
		// The remote already holds the image, so installFirmware moves it straight to
		// DO_UPDATE_PENDING.
		assertTrue(api.installFirmware(WRC2));
		awaitUpdateState(WRC2, HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING);
	}

	@Test
	public void deletesADeviceAndTellsTheCallback() throws Exception {
		api.registerCallback(callbackServer(), "test");
		// deleteDevice blocks until the device confirms, so it runs on another thread while the
		// test answers the exclusion request.
		CompletableFuture<Void> deleted = CompletableFuture.runAsync(() -> api.deleteDevice(PSM, 0));
		// sentFrame skips app answers, so the first frame it returns must be the exclude request.
		assertEquals(HomeMaticIPFrameType.HMIP_NM_DEVICE_EXCLUDE_REQUEST, sentFrame().getFrameType());
		// An exclusion-ready frame from PSM's address lets the deletion finish and the callback
		// fire.
		fixture.receive(new DeviceExclusionReadyFrame(ByteArrayUtils.getBytes("123456"),
				ByteArrayUtils.getBytes(ServerFixture.ACCESS_POINT_ADDRESS), MacSecurityControl.MAC_SECURITY_ENABLED));
		awaitCallback("test deleted " + PSM);
		deleted.get(10, TimeUnit.SECONDS);
		// the unreachable remote is deleted without being asked
		api.deleteDevice(WRC2, 2);
		awaitCallback("test deleted " + WRC2);
	}

	/**
	 * Matches a notification whose device.id is this device and whose device.updatestate is the
	 * state's name.
	 */
	private void awaitUpdateState(String sgtin, HMIPDeviceFirmwareUpdateState state) throws Exception {
		fixture.notification(json -> sgtin.equals(json.getString("device.id")) && state.name().equals(json.getString("device.updatestate")),
				sgtin + " " + state);
	}

	/** @return the URL of a callback server that queues the calls it gets, their arguments joined by blanks */
	private String callbackServer() throws Exception {
		// Each callback server gets a fresh free port and runs in the fixture's Vert.x instance.
		int port = ServerFixture.freePort();
		CompletableFuture<Void> listening = new CompletableFuture<>();
		// The handler dispatches the server's XML-RPC callbacks to this anonymous ICallback. Each
		// overridden method turns its arguments into one queued string.
		fixture.vertx().createHttpServer().requestHandler(VertxRpcFactory.rpcVertxHandler(RpcType.XmlRpc, "ISO-8859-1",
				new LegacyApiVerticle.ICallback() {
					@Override
					public void event(String interfaceId, String address, String valueKey, Object value) {
						callbacks.add(interfaceId + " " + address + " " + valueKey + " " + value);
					}

					@Override
					public void newDevices(String interfaceId, DeviceDescription[] descriptions) {
						// Only the address of the first description is recorded.
						callbacks.add(interfaceId + " new " + descriptions[0].getAddress());
					}

					@Override
					public void deleteDevices(String interfaceId, String[] addresses) {
						callbacks.add(interfaceId + " deleted " + String.join(" ", addresses));
					}
				})).listen(port, "127.0.0.1", result -> listening.complete(null));
		// Waits for listen to finish, so the server is up before its URL is registered.
		listening.get(10, TimeUnit.SECONDS);
		return "http://127.0.0.1:" + port + "/";
	}

	/** The call sends the switch actuator a switch command, which it acknowledges with its new state. */
	private void switchTo(boolean on, Runnable call) throws Exception {
		// Runs off the test thread, because the RPC returns only once the status answer below has
		// been received.
		CompletableFuture<Void> switched = CompletableFuture.runAsync(call);
		DirectExecutionCommandFrame frame = (DirectExecutionCommandFrame) sentFrame();
		// The command must target channel 3, with level 200 for on and 0 for off, read as an
		// unsigned byte.
		assertEquals(3, frame.getChannelNumber());
		assertEquals(on ? 200 : 0, frame.getLevel() & 0xFF);
		// The answer comes from PSM's address and repeats the command's application sequence
		// number, so it matches the command.
		StatusFrame status = new StatusFrame(new ApplicationHeader(ByteArrayUtils.getBytes("123456"),
				ByteArrayUtils.getBytes(ServerFixture.ACCESS_POINT_ADDRESS), false, false, ApplicationFrameType.STATUS,
				((ApplicationHeader) frame.getHeader()).getApplicationSequencenumber()));
		// A piggybacked app ACK plus a LEVEL status for channel 3 that echoes the commanded level
		// acknowledges the command and reports the new state.
		status.setPiggybackAppACK(true);
		status.getStatusData().add(new StatusData((byte) 3, StatusDataType.LEVEL, 1, new byte[] { frame.getLevel() }));
		fixture.receive(status);
		// Returns once the RPC has completed, and fails after ten seconds.
		switched.get(10, TimeUnit.SECONDS);
	}

	private void awaitCallback(String call) throws Exception {
		// One ten-second deadline covers the whole wait. Entries that don't match are dropped, and
		// polling goes on with the time that remains.
		long end = System.currentTimeMillis() + 10000;
		while (!call.equals(callbacks.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS))) {
			// poll returns null once the time is up, and this assertion then fails because the
			// deadline has passed.
			assertTrue("no callback " + call, System.currentTimeMillis() < end);
		}
	}

	/** @return the next frame the radio module sent that is not an answer, as the device receives it */
	private IHomeMaticIPFrame sentFrame() throws Exception {
		// Loops past frames of type HMIP_APP_ANSWER and returns the first frame of any other type.
		while (true) {
			IHomeMaticIPFrame frame = fixture.nextSentHomeMaticIPFrame();
			if (frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_ANSWER) {
				return frame;
			}
		}
	}

	private Object rawCall(String method, Object... params) throws Exception {
		// The generic call behind the proxy, for methods IServiceApi doesn't declare or whose raw
		// result is wanted, such as AVAILABLE_FIRMWARE. Results come back as plain arrays and
		// maps.
		return VertxRpcFactory.rpcClient(api).call(method, params, Object.class);
	}

	private void persistDevice(String sgtin, String address, int type, int listenerMode, JsonArray links) throws Exception {
		// Every test device shares the same fixed fields; only id, address, type, listener mode
		// and links vary.
		fixture.store("devices/" + sgtin, new JsonObject().put("deviceId", sgtin).put("accessPointId", ServerFixture.ACCESS_POINT_ID)
				.put("deviceAddress", address).put("deviceType", type).put("deviceManufacturer", 1).put("firmwareVersion", 0x010000)
				.put("securityCounter", 0).put("listenerMode", listenerMode).put("inclusionState", 2).put("links", links));
	}

	private static JsonArray link(int channel, String partner, int partnerChannel, String partnerAddress) {
		// One ESTABLISHED link from the given channel to the partner's channel, stored together
		// with the partner's radio address.
		return new JsonArray().add(new JsonObject().put("channel", channel).put("partner", partner).put("partnerChannel", partnerChannel)
				.put("address", partnerAddress).put("state", "ESTABLISHED"));
	}
}
