/*
 * Runs the server through ServerFixture and checks its behaviour end to end over the Vert.x event
 * bus and shared data. Tests seed the persistence folder with storeThermostat before start and
 * inject frames or text with fixture.receive. They then observe the effects through notifications,
 * sent frames, polled commands, log output and the shared maps read by accessPoint() and device().
 * Covered are connection on start, loading and restart persistence, status conversion, time
 * answers, duty cycle polling and its stop, pending configuration, and unknown senders.
 */
package de.eq3.cbcs.server.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.ApplicationFrameType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.StatusData;
import de.eq3.cbcs.protocol.hmip.application.StatusDataType;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.protocol.hmip.application.TimeInfoFrame;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.framehandling.FrameHandlingFixture;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

public class HMIPServerTest {

	/**
	 * SGTIN is the key of the device in the devices map and the name of its persistence file.
	 */
	private static final String SGTIN = "3014F711A0001F5A49A4B1D1";
	private static final String ADDRESS = "1A2B3C";
	/**
	 * Device type id that is stored and must come back from getDeviceType().getId().
	 */
	private static final int WTH = 0x0102;

	@Rule
	public ServerFixture fixture = new ServerFixture();

	/**
	 * Reads the shared map on every call, so after a restart it returns the reloaded access point.
	 */
	private ShareableHMIPAccessPoint accessPoint() {
		return fixture.vertx().sharedData().<String, ShareableHMIPAccessPoint> getLocalMap("devicemanagement.hmip.accesspoints")
				.get(ServerFixture.ACCESS_POINT_ID);
	}

	private HMIPDevice device() {
		// Device map keyed by SGTIN, read on every call like accessPoint().
		return fixture.vertx().sharedData().<String, HMIPDevice> getLocalMap("devicemanagement.hmip.devices").get(SGTIN);
	}

	/** stores the access point and a wall thermostat of it in the persistence folder, as the server writes them */
	private void storeThermostat(InclusionState inclusionState) throws Exception {
		// Stored under accesspoints/ with the fixture's id and address, so the device record below
		// can refer to it.
		fixture.store("accesspoints/" + ServerFixture.ACCESS_POINT_ID, new JsonObject().put("accessPointId", ServerFixture.ACCESS_POINT_ID)
				.put("address", ServerFixture.ACCESS_POINT_ADDRESS));
		// The security counter 7 and configPending true are the values storedDeviceIsLoaded
		// expects back; inclusionState is stored as its numeric value.
		fixture.store("devices/" + SGTIN, new JsonObject().put("deviceId", SGTIN).put("deviceAddress", ADDRESS)
				.put("accessPointId", ServerFixture.ACCESS_POINT_ID).put("listenerMode", 0).put("deviceType", WTH)
				.put("deviceManufacturer", 1).put("firmwareVersion", 0x010000).put("securityCounter", 7)
				.put("inclusionState", inclusionState.getValue()).put("configPending", true));
	}

	/**
	 * Status frame from address to the fixture's access point with one TEMPERATURE entry on
	 * channel 1, whose value is tenthDegrees in two bytes; 215 is expected to be reported as 21.5.
	 */
	private static StatusFrame temperature(String address, int sequence, int tenthDegrees) {
		StatusFrame frame = new StatusFrame(new ApplicationHeader(ByteArrayUtils.getBytes(address),
				ByteArrayUtils.getBytes(ServerFixture.ACCESS_POINT_ADDRESS), false, false, ApplicationFrameType.STATUS, (byte) sequence));
		frame.getStatusData().add(new StatusData((byte) 1, StatusDataType.TEMPERATURE, 1, ByteArrayUtils.getBytes(tenthDegrees, 2)));
		return frame;
	}

	@Test
	public void startConnectsTheAccessPointOfTheRadioModule() throws Exception {
		fixture.start();

		JsonObject connected = fixture.notification(BackendNotificationType.ACCESS_POINT_CONNECTED);
		// The notification must name the fixture's access point.
		assertEquals(ServerFixture.ACCESS_POINT_ID, connected.getString("accesspoint.id"));
		assertTrue(accessPoint().isConnected());
		assertEquals(ServerFixture.ACCESS_POINT_ADDRESS, accessPoint().getAddress());
		// The notification type name must also appear in the log.
		fixture.awaitLog("ACCESS_POINT_CONNECTED");
	}

	@Test
	public void storedDeviceIsLoaded() throws Exception {
		storeThermostat(InclusionState.INCLUDED);
		fixture.start();

		HMIPDevice device = device();
		assertNotNull(device);
		// The device must be reachable from the devices map and, by address, from its access
		// point.
		assertEquals(device, accessPoint().getDevice(ADDRESS));
		assertEquals(WTH, device.getDeviceType().getId());
		assertEquals(7, device.getSecurityCounter());
		assertEquals(InclusionState.INCLUDED, device.getInclusionState());
		assertTrue(device.isDeviceConfigPending());
	}

	@Test
	public void statusFrameOfTheDeviceIsNotifiedWithConvertedValues() throws Exception {
		storeThermostat(InclusionState.INCLUDED);
		fixture.start();

		fixture.receive(temperature(ADDRESS, 1, 215));

		// the maintenance channel with the RSSI the radio module received the frame with
		JsonObject maintenance = fixture.notification(json -> json.getInteger("notification.type") == BackendNotificationType.RECEIVED_STATUS_DATA
				.getValue() && json.getInteger("device.channel", -1) == 0, "channel 0 status");
		// The status frame holds only the temperature entry, so the RSSI on channel 0 does not
		// come from its status data.
		assertEquals(-60, (int) maintenance.getJsonObject("device.parameters.channel.values").getInteger("RSSI_DEVICE"));
		// The default -1 lets a notification without device.channel fail the comparison; without a
		// default, unboxing a missing value would throw inside the predicate.
		JsonObject status = fixture.notification(json -> json.getInteger("notification.type") == BackendNotificationType.RECEIVED_STATUS_DATA
				.getValue() && json.getInteger("device.channel", -1) == 1, "channel 1 status");
		assertEquals(SGTIN, status.getString("device.id"));
		// 215 tenths give 21.5; the delta allows for floating point rounding.
		assertEquals(21.5, status.getJsonObject("device.parameters.channel.values").getDouble("ACTUAL_TEMPERATURE"), 0.001);
	}

	@Test
	public void timeRequestOfTheDeviceIsAnsweredOverTheRadio() throws Exception {
		storeThermostat(InclusionState.INCLUDED);
		fixture.start();
		TimeInfoFrame request = FrameHandlingFixture.timeRequest(ADDRESS, ServerFixture.ACCESS_POINT_ADDRESS);

		fixture.receive(request);

		// The next frame the server sends must be a time frame addressed to the requesting device.
		IHomeMaticIPFrame answer = fixture.nextSentHomeMaticIPFrame();
		assertEquals(HomeMaticIPFrameType.HMIP_APP_TIME_INFO, answer.getFrameType());
		assertEquals(ADDRESS, ByteArrayUtils.getHexString(answer.getHeader().getIpDestination()));
	}

	@Test
	public void dutyCycleIsPolledAndItsEventPublished() throws Exception {
		// Short period set before start, so a poll arrives within the 5-second wait below.
		fixture.settings().setProperty("Adapter.DutyCyclePeriod", "100");
		fixture.start();
		BlockingQueue<JsonObject> commands = fixture.commands();

		// The first command must be the duty cycle request for this access point.
		JsonObject poll = commands.poll(5, TimeUnit.SECONDS);
		assertNotNull(poll);
		assertEquals(BackendCommandType.COPROCESSOR_GET_DUTY_CYCLE.getValue(), poll.getString("command"));
		assertEquals(ServerFixture.ACCESS_POINT_ID, poll.getString("accesspoint.id"));

		// Injects a duty cycle reply of 12.5 from the radio module side.
		fixture.receive("DC 12.5");
		// the backend command dispatcher runs the polls: a later one brings the new value
		fixture.notification(json -> json.getInteger("notification.type") == BackendNotificationType.DUTY_CYCLE_EVENT.getValue()
				&& Math.abs(json.getDouble("accesspoint.dutycycle") - 12.5) < 0.01, "DUTY_CYCLE_EVENT 12.5");
	}

	@Test
	public void terminatedConnectionStopsTheDutyCyclePolling() throws Exception {
		// A shorter period than in the previous test, so any poll left after the disconnect would
		// show up in the 300 ms wait.
		fixture.settings().setProperty("Adapter.DutyCyclePeriod", "50");
		fixture.start();
		BlockingQueue<JsonObject> commands = fixture.commands();

		// Published rather than sent, so every consumer of the terminate address receives it.
		fixture.vertx().eventBus().publish("access.point.connection.terminate",
				new JsonObject().put("accesspoint.id", ServerFixture.ACCESS_POINT_ID));

		fixture.notification(BackendNotificationType.ACCESS_POINT_DISCONNECTED);
		assertFalse(accessPoint().isConnected());
		// The sleep lets polls that were already in flight arrive before the queue is cleared;
		// after that, no further command may appear.
		Thread.sleep(100);
		commands.clear();
		assertNull(commands.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void accessPointAndDevicesAreKeptOverARestart() throws Exception {
		// Stored as ACCEPTED, so the status frame below is what concludes the inclusion.
		storeThermostat(InclusionState.ACCEPTED);
		fixture.start();
		// the first secured frame concludes the inclusion, the device is saved
		fixture.receive(temperature(ADDRESS, 2, 200));
		fixture.notification(BackendNotificationType.DEVICE_INCLUDED);
		// Pause so the saved state can reach the persistence folder before the restart reads it.
		Thread.sleep(300);

		fixture.restart();

		assertTrue(accessPoint().isConnected());
		assertEquals(InclusionState.INCLUDED, device().getInclusionState());
		// The reloaded counter must be 42, not the 7 stored before start, so the state saved at
		// inclusion is what gets read back.
		assertEquals(42, device().getSecurityCounter());
		assertEquals(device(), accessPoint().getDevice(ADDRESS));
	}

	/**
	 * Sends a command to persistence.hmip and waits up to 5 seconds. A failed reply completes with
	 * null, so the assertion fails instead of the wait timing out.
	 */
	private JsonObject persistence(PersistenceBaseCommandDTO command) throws Exception {
		CompletableFuture<JsonObject> reply = new CompletableFuture<>();
		fixture.vertx().eventBus().<JsonObject> send("persistence.hmip", command.toJson(),
				result -> reply.complete(result.succeeded() ? result.result().body() : null));
		return reply.get(5, TimeUnit.SECONDS);
	}

	@Test
	public void pendingConfigurationStaysUntilItIsWritten() throws Exception {
		storeThermostat(InclusionState.INCLUDED);
		fixture.start();
		Map<String, Object> values = new HashMap<>();
		values.put("EVENT_DELAY", 3);
		values.put("AVERAGING", 2);
		// Both values are saved as pending configuration.
		persistence(new PersistenceDeviceChannelValuesCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION,
				SGTIN, 1, values));
		// Removing from the same map is possible because persistence() serialized the first
		// command and waited for its reply before returning.
		values.remove("AVERAGING");
		// Only EVENT_DELAY is saved as written configuration; after the restart the pending set
		// must hold only AVERAGING, so writing a parameter removes it from the pending set.
		persistence(new PersistenceDeviceChannelValuesCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION,
				SGTIN, 1, values));

		fixture.restart();
		JsonObject pending = persistence(new PersistenceDeviceChannelCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION, SGTIN, 1));
		assertEquals(new JsonObject().put("AVERAGING", 2), pending);
		JsonObject written = persistence(new PersistenceDeviceChannelCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION, SGTIN, 1));
		assertEquals(new JsonObject().put("EVENT_DELAY", 3), written);
	}

	@Test
	public void frameOfAnUnknownDeviceIsDroppedWithALogLine() throws Exception {
		fixture.start();

		// No device with address 0F0F0F was stored, so the server cannot map this frame to a
		// device.
		fixture.receive(temperature("0F0F0F", 1, 215));

		fixture.awaitLog("received from Device with unknown address 0F0F0F");
		// Checked after the drop line has appeared: the dropped frame must not lead to a status
		// notification in the log.
		assertFalse(fixture.log().contains("RECEIVED_STATUS_DATA"));
	}
}
