/*
 * Merges the JSON of every sample notification into one message. For each BackendNotificationType
 * it then fills that type's DTO from a copy of the message tagged with the type, and checks the
 * line BackendNotificationLogWriter writes: a fixed prefix, the type, a caller ID, no null text
 * and no line break. The device-list and channel-values lines are also checked in detail. A second
 * test writes and reads a central device command whose command type was never set.
 */
package de.eq3.cbcs.vertx.eventbus.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.EnumMap;
import java.util.Map;

import org.junit.Test;

import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationSamples;
import de.eq3.cbcs.vertx.eventbus.dto.notification.CentralDeviceCommandNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.CentralDeviceCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.INotificationDTO;

import io.vertx.core.json.JsonObject;

public class BackendNotificationLogWriterTest {

	/** For each type, the DTO a client reads from a message with every payload gives one line naming all of it. */
	@Test
	public void writesOneReadableLinePerNotificationType() {
		JsonObject message = new JsonObject();
		for (INotificationDTO sample : BackendNotificationSamples.samples()) {
			// mergeIn keeps one value per key, so where samples share a field the merged message
			// holds a single value; each DTO then reads its own fields from this superset.
			message.mergeIn(sample.toJson());
		}
		BackendNotificationLogWriter writer = new BackendNotificationLogWriter();
		Map<BackendNotificationType, String> lines = new EnumMap<>(BackendNotificationType.class);
		for (BackendNotificationType type : BackendNotificationType.values()) {
			INotificationDTO dto = type.getNotificationDTO();
			// copy leaves the shared message unchanged between iterations, while notification.type
			// is set anew for each type.
			dto.init(message.copy().put("notification.type", type.getValue()));
			String line = writer.getText(dto);
			assertTrue(line, line.startsWith("Backend Notification: ") && line.contains(" n-type: " + type + " caller ID: "));
			// A literal null in the text would show a field the DTO left without a value.
			assertFalse(line, line.contains("null") || line.contains("\n"));
			lines.put(type, line);
		}
		String deviceList = lines.get(BackendNotificationType.RESPONSE_DEVICE_LIST);
		// The expected text shows type and manufacturer as hex, and the versions 0x010203 and
		// 0x010208 written one byte per part as 1.2.3 and 1.2.8.
		assertTrue(deviceList, deviceList.contains(" device 0:{ id:" + BackendNotificationSamples.DEV
				+ " type:HmIP-SWDO (id 0x0106, manufacturer 0x0001, SWDO, updatable true)"
				+ " description:HmIP-SWDO (SWDO, window contact, version 3) version:1.2.3 availableversion:1.2.8 INCLUDED UP_TO_DATE}"));
		String transaction = lines.get(BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION);
		// Channel 0 carries UNREACH false and channel 1 carries STATE 2, as put into the channels
		// sample.
		assertTrue(transaction, transaction.contains(" channel: 0 values:  UNREACH : false,  channel: 1 values:  STATE : 2, "));
	}

	/** A central device command whose command type was never set is written without it and read back as UNKNOWN. */
	@Test
	public void centralDeviceCommandWithoutCommandTypeIsWrittenAndRead() {
		CentralDeviceCommandNotificationDTO dto = new CentralDeviceCommandNotificationDTO();
		// The JSON comes from a DTO with no command type set, so init must handle the missing
		// field and report UNKNOWN.
		dto.init(new CentralDeviceCommandNotificationDTO().toJson());
		assertEquals(CentralDeviceCommandType.UNKNOWN, dto.getCentralDeviceCommandType());
		assertTrue(new BackendNotificationLogWriter().getText(dto).contains(" n-type: CENTRAL_DEVICE_COMMAND "));
	}
}
