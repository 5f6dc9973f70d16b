/*
 * Drives three verticles of the server core against a bare Vert.x instance from VertxFixture. Each
 * test fills the shared access point and device maps, opens a queue on the event bus address it
 * checks, deploys one verticle, and then feeds it either an event bus message or a direct handler
 * call. Answers are read in arrival order with next, which fails after five seconds. Tests that
 * must prove silence poll once more for 200 ms and expect nothing. ServiceProperties is
 * initialised before each test, and the smoke detector test initialises it again with its own
 * share.
 */
package de.eq3.cbcs.server.core.vertx;

import static de.eq3.cbcs.server.core.vertx.VertxFixture.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.hmipcommand.DevicePersistenceCommand;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemCommandType;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicResponseCommandDTO;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesDeviantAddressCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDescDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceTypeDTO;

import io.vertx.core.json.JsonObject;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServerCoreVerticlesTest {

	/**
	 * Access point ID for the link and inclusion tests; the smoke detector test derives four IDs
	 * from it by replacing its last character.
	 */
	private static final String AP = "3014F711A061A7D569A5B1C0";

	private VertxFixture fixture;

	@Before
	public void setUp() {
		// Runs before the fixture is built so each test starts from a fresh init; a test may call
		// init again with its own properties.
		ServiceProperties.init();
		fixture = new VertxFixture();
	}

	@After
	public void tearDown() throws Exception {
		// Waits up to 10 seconds for the Vert.x instance to close, so no consumer or verticle of
		// this test stays deployed into the next one.
		fixture.close();
	}

	@Test
	public void linkPartnerListStoresBothDirectionsOfEachLink() throws Exception {
		ShareableHMIPAccessPoint accessPoint = fixture.accessPoint(AP, "ABCDEF");
		ShareableHMIPDevice sender = fixture.device(accessPoint, "3014F711A0001F5A49A4B1D1", "1A2B3C", VertxFixture.PSM);
		ShareableHMIPDevice receiver = fixture.device(accessPoint, "3014F711A0001F5A49A4B1D2", "4D5E6F", VertxFixture.PSM);
		// The queue is opened before the handler is deployed and before the frame is sent, so the
		// finish notification can't arrive before anyone listens.
		BlockingQueue<JsonObject> notifications = fixture.messages("backend.notification.hmip");
		fixture.deploy(new TransactionSubsystemHandler());

		// the sender's channel 1 answers that it is linked with channel 3 of the receiver
		byte[] frame = ByteArrayUtils.getBytes("00008E1A2B3C000001" + "01210A" + "0180" + "4D5E6F03");
		// Only the sender's ID goes with the response; the receiver can only be found through the
		// address 4D5E6F in the frame, which the fixture gave it.
		fixture.vertx.eventBus().send("transaction.subsystem", new TransactionSubsystemDynamicResponseCommandDTO(AP, sender.getID(),
				TransactionSubsystemCommandType.DYNAMIC_TRANSACTION_COMMAND_RESPONSE, "backend", 5, 1, frame).toJson());
		BaseNotificationDTO finished = new BaseNotificationDTO();
		finished.init(next(notifications));
		assertEquals(BackendNotificationType.SUBSYSTEM_GET_LINKS_FINISHED, finished.getNotificationType());

		// Both sides must hold a LinkPartner: the sender's channel 1 names receiver channel 3, and
		// receiver channel 3 names sender channel 1, each with the other's address.
		assertTrue(sender.getChannel(1).getLinkPartners().contains(new LinkPartner(receiver.getID(), 3, "4D5E6F")));
		assertTrue(receiver.getChannel(3).getLinkPartners().contains(new LinkPartner(sender.getID(), 1, "1A2B3C")));
		// Exactly one transaction with the sender is expected, holding the persistence tasks for
		// the link.
		List<Transaction> transactions = accessPoint.getTransactionManager().getTransactionsWithDevice(sender);
		assertEquals(1, transactions.size());
		Set<String> saved = new HashSet<>();
		// Each task is cast to DevicePersistenceCommand and its command data parsed as a link
		// command; a task of another kind fails the test with a ClassCastException.
		for (Object task : transactions.get(0).getTransactionTaskList()) {
			PersistenceDeviceLinkCommandDTO link = new PersistenceDeviceLinkCommandDTO();
			link.init(new JsonObject(((DevicePersistenceCommand) task).getCommandData()));
			assertEquals(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK, link.getCommandType());
			// Reduced to a key such as sender:1>receiver:3, so the set comparison below ignores
			// the order of the tasks.
			saved.add(link.getDeviceId() + ":" + link.getChannelIndex() + ">" + link.getSecondDeviceId() + ":" + link.getSecondChannelIndex());
		}
		Set<String> expected = new HashSet<>();
		expected.add(sender.getID() + ":1>" + receiver.getID() + ":3");
		expected.add(receiver.getID() + ":3>" + sender.getID() + ":1");
		// One key per direction, so the link must be stored from each device's side.
		assertEquals(expected, saved);
	}

	@Test
	public void smokeDetectorsAreAwakenedOnTheConfiguredShareOfAccessPoints() throws Exception {
		Properties properties = new Properties();
		// Share of the access points whose smoke detectors get a wake-up command in one round.
		properties.setProperty("Cyclic.SmokeDetector.CheckPercentage", "50");
		ServiceProperties.init(properties);
		Set<String> detectors = new HashSet<>();
		for (int i = 0; i < 4; i++) {
			// AP.substring(0, 23) + i replaces the last of its 24 characters, giving IDs ending in
			// 0 to 3; device IDs and addresses get the same digit.
			ShareableHMIPAccessPoint accessPoint = fixture.accessPoint(AP.substring(0, 23) + i, "ABCDE" + i);
			accessPoint.setConnected(true);
			detectors.add(fixture.device(accessPoint, "3014F711A0001F5A49A4B1D" + i, "1A2B3" + i, VertxFixture.SMOKE_DETECTOR).getID());
		}
		BlockingQueue<JsonObject> commands = fixture.messages("backend.command.hmip");
		CyclicSmokeDetectorAwakening awakening = new CyclicSmokeDetectorAwakening();
		fixture.deploy(awakening);

		// Runs one round by calling the handler directly with 0, instead of waiting for it to be
		// triggered.
		awakening.handle(0L);
		// 4 access points, 50 %: two of them, plus one
		for (int i = 0; i < 3; i++) {
			DeviceChannelValuesDeviantAddressCommandDTO command = new DeviceChannelValuesDeviantAddressCommandDTO();
			command.init(next(commands));
			assertEquals(BackendCommandType.DEVICE_VALUE_SET_DEVIANT_ADDRESS, command.getCommandType());
			assertEquals(1, command.getChannelIndex());
			assertEquals("NO_OPERATION", command.getValues().get("SMOKE_DETECTOR_EVENT"));
			// remove returns false for a device already seen or not created here, so a repeated or
			// foreign device ID fails the test.
			assertTrue(detectors.remove(command.getDeviceId()));
		}
		// A fourth command within 200 ms would mean more detectors were woken than the expected
		// share.
		assertNull(commands.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void includedMultiIoBoxGetsItsInputsConfigured() throws Exception {
		BlockingQueue<JsonObject> commands = fixture.messages("backend.command.hmip");
		fixture.deploy(new DeviceInclusionDefaultConfigurationChanger());

		// The included device exists only in this notification; the test adds nothing to the
		// shared maps for it.
		DeviceDTO device = new DeviceDTO("3014F711A0001F5A49A4B1D1", new DeviceTypeDTO("HmIP-MIOB", 0x011B, 1, true, "MIOB"),
				new DeviceDescDTO("miob", "MIOB", "Multi IO box", 1), VertxFixture.FIRMWARE, VertxFixture.FIRMWARE, "INCLUDED", "UP_TO_DATE");
		// Published rather than sent, so every consumer of the notification address gets it,
		// including the deployed handler.
		fixture.vertx.eventBus().publish("backend.notification.hmip", new AccessPointDevicesNotificationDTO(AP, "event", -1,
				BackendNotificationType.DEVICE_INCLUDED, device).toJson());
		// Channels 9 and 10 must come in that order, one DEVICE_CONFIG_SET each, carrying the
		// access point and device of the notification.
		for (int channel = 9; channel <= 10; channel++) {
			DeviceChannelValuesCommandDTO command = new DeviceChannelValuesCommandDTO();
			command.init(next(commands));
			assertEquals(BackendCommandType.DEVICE_CONFIG_SET, command.getCommandType());
			assertEquals(AP, command.getAccessPointId());
			assertEquals(device.getDeviceId(), command.getDeviceId());
			assertEquals(channel, command.getChannelIndex());
			assertEquals("TACTILE_SWITCH_INPUT", command.getValues().get("MIOB_DIN_CONFIG"));
		}
		// No command for any further channel may follow within 200 ms.
		assertNull(commands.poll(200, TimeUnit.MILLISECONDS));
	}

}
