/*
 * Checks that the transaction handler answers every channel of a device with pending configuration
 * even when persistence replies fail. A consumer on persistence.hmip answers one pending load and
 * fails every other request. The test then counts seven RESPONSE_NAK notifications with caller
 * pending and checks that no transaction with the device is left.
 */
package de.eq3.cbcs.server.core.vertx.handler;

import static de.eq3.cbcs.server.core.vertx.VertxFixture.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.TransactionSubsystemHandler;
import de.eq3.cbcs.server.core.vertx.VertxFixture;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemCommandType;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;

import io.vertx.core.json.JsonObject;

import java.util.concurrent.BlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Pending configuration sent when a device wakes up, with persistence replies that fail.
 */
public class PendingConfigurationTest {

	private static final String AP = "3014F711A061A7D569A5B1C0";

	private VertxFixture fixture;

	@Before
	public void setUp() {
		ServiceProperties.init();
		fixture = new VertxFixture();
	}

	@After
	public void tearDown() throws Exception {
		fixture.close();
	}

	@Test
	public void failedPersistenceRepliesStillLeadToAnAnswer() throws Exception {
		ShareableHMIPAccessPoint accessPoint = fixture.accessPoint(AP, "ABCDEF");
		ShareableHMIPDevice device = fixture.device(accessPoint, "3014F711A0001F5A49A4B1D1", "1A2B3C", VertxFixture.PSM);
		// Marks the device as waiting for configuration before the start command arrives.
		device.setDeviceConfigPending(true);
		// channel 2 has a pending bit field value; every other load fails, so does the load of the stored configuration
		fixture.vertx.eventBus().<JsonObject>consumer("persistence.hmip", message -> {
			PersistenceDeviceChannelCommandDTO command = new PersistenceDeviceChannelCommandDTO();
			command.init(message.body());
			if (command.getCommandType() == PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION
					&& command.getChannelIndex() == 2) {
				// A one-entry map serves as the pending configuration of channel 2.
				message.reply(new JsonObject().put("EVENT_DELAY_VALUE", 3));
			} else {
				// Failure code 1 for all other requests, including the load of stored
				// configuration for channel 2.
				message.fail(1, "nothing stored");
			}
		});
		BlockingQueue<JsonObject> notifications = fixture.messages("backend.notification.hmip");
		fixture.deploy(new TransactionSubsystemHandler());

		fixture.vertx.eventBus().send("transaction.subsystem",
				new TransactionSubsystemBaseCommandDTO(AP, device.getID(), TransactionSubsystemCommandType.PENDING_DATA_COMMAND_START).toJson());

		// the six channels whose pending data can't be loaded are refused, so is channel 2: the stored configuration to
		// merge with can't be loaded
		for (int i = 0; i < 7; i++) {
			BaseNotificationDTO notification = new BaseNotificationDTO();
			// Pending-changed notifications may arrive in between; they are skipped and not
			// counted among the seven.
			do {
				notification.init(next(notifications));
			} while (notification.getNotificationType() == BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED);
			assertEquals(BackendNotificationType.RESPONSE_NAK, notification.getNotificationType());
			// Each refusal must carry the caller ID pending.
			assertEquals("pending", notification.getCallerId());
		}
		// No transaction with the device may remain after the refusals.
		assertTrue(accessPoint.getTransactionManager().getTransactionsWithDevice(device).isEmpty());
	}
}
