/*
 * Drives HMIPApplicationHandler.handleApplicationFrame directly with status and OTAU frames from
 * one thermostat that is added fresh before each test. Each test then checks the notifications
 * collected from BACKEND and the values stored on the device. Frames are built in code, turned
 * into bytes with raw and parsed back with HomeMaticIPFrameFactory, so the handler gets both the
 * parsed frame and its raw bytes. The last two booleans of handle choose between the per-status
 * notifications and the per-frame transaction notification.
 */
package de.eq3.cbcs.server.core.framehandling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.ApplicationFrameType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.StatusData;
import de.eq3.cbcs.protocol.hmip.application.StatusDataType;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrame;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrameAnswerStatusType;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrameType;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUStatus;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelsValuesNotificationDTO;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;

public class HMIPApplicationHandlerTest extends FrameHandlingFixture {

	private static final String SGTIN = "3014F711A0001F5A49A4B1D1";
	private static final String ADDRESS = "1A2B3C";

	private ShareableHMIPDevice thermostat;

	@Before
	public void addThermostat() {
		// addDevice returns the shared device object, and the tests read channel parameter values
		// back from it.
		thermostat = addDevice(SGTIN, ADDRESS, WTH);
	}

	// the duplication checker outlives a test: every test uses sequence numbers of its own
	private static StatusFrame temperature(int sequence, int tenthDegrees) {
		// The header runs from the thermostat address to the access point. The sequence byte is
		// what duplicateFrameIsDropped repeats to get the second frame dropped.
		StatusFrame frame = new StatusFrame(new ApplicationHeader(ByteArrayUtils.getBytes(ADDRESS), ByteArrayUtils.getBytes(AP_ADDRESS),
				false, false, ApplicationFrameType.STATUS, (byte) sequence));
		frame.setRssiValue((byte) -60);
		// Channel 1 temperature in tenths of a degree as two bytes: 215 becomes 21.5 in
		// ACTUAL_TEMPERATURE, as the tests assert.
		frame.getStatusData().add(new StatusData((byte) 1, StatusDataType.TEMPERATURE, 1, ByteArrayUtils.getBytes(tenthDegrees, 2)));
		return frame;
	}

	/**
	 * The frame goes through raw bytes and back through parseFrameData. atomic and transaction are
	 * passed as the handler's last two arguments, and the false and -55 before them stay fixed in
	 * every test.
	 */
	private void handle(IHomeMaticIPFrame frame, boolean atomic, boolean transaction) throws Exception {
		byte[] raw = raw(frame);
		HMIPApplicationHandler.handleApplicationFrame(accessPoint, HomeMaticIPFrameFactory.parseFrameData(raw), raw,
				System.currentTimeMillis(), vertx, false, -55, atomic, transaction);
	}

	@Test
	public void duplicateFrameIsDropped() throws Exception {
		handle(temperature(2, 215), true, false);
		// The first frame's notifications are cleared so that only the output of the repeat is
		// checked.
		drain(BACKEND);

		// Same sequence 2 but the value 22.0: nothing reaches the backend, and the channel keeps
		// 21.5 from the first frame.
		handle(temperature(2, 220), true, false);
		assertTrue(drain(BACKEND).isEmpty());
		assertEquals(21.5, (Double) thermostat.getChannel(1).getParameterValue("ACTUAL_TEMPERATURE").getValue(), 0.001);
	}

	@Test
	public void bothNotificationKindsAreSentWhenBothAreEnabled() throws Exception {
		handle(temperature(4, 215), true, true);

		List<JsonObject> notifications = drain(BACKEND);
		// With both flags set, the frame yields two RECEIVED_STATUS_DATA notifications and a
		// single RECEIVED_STATUS_DATA_TRANSACTION.
		assertEquals(2, only(notifications, BackendNotificationType.RECEIVED_STATUS_DATA).size());
		List<JsonObject> perFrame = only(notifications, BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION);
		assertEquals(1, perFrame.size());
		DeviceChannelsValuesNotificationDTO values = new DeviceChannelsValuesNotificationDTO();
		values.init(perFrame.get(0));
		// The transaction notification carries channel 0's UNREACH false next to the channel 1
		// temperature.
		assertEquals(Boolean.FALSE, values.getDeviceParameter(0, "UNREACH"));
		assertEquals(21.5, (Double) values.getDeviceParameter(1, "ACTUAL_TEMPERATURE"), 0.001);
	}

	@Test
	public void statusOfAChannelTheDeviceLacksIsSkipped() throws Exception {
		StatusFrame frame = temperature(6, 215);
		// The thermostat has no channel 9. Its two entries must add nothing to the two
		// notifications from the channel 1 entry and must leave channel 1 alone.
		frame.getStatusData().add(new StatusData((byte) 9, StatusDataType.TEMPERATURE, 1, ByteArrayUtils.getBytes(200, 2)));
		frame.getStatusData().add(new StatusData((byte) 9, StatusDataType.LEVEL, 1, new byte[] { 100 }));
		handle(frame, true, false);

		assertEquals(2, only(drain(BACKEND), BackendNotificationType.RECEIVED_STATUS_DATA).size());
		assertEquals(21.5, (Double) thermostat.getChannel(1).getParameterValue("ACTUAL_TEMPERATURE").getValue(), 0.001);
	}

	@Test
	public void updateStateChangeReachesEveryBackendListener() throws Exception {
		ArrayList<Object> tasks = new ArrayList<>();
		// The current task is an UPDATE_DO to the thermostat with sequence 5, which the
		// UPDATE_STATUS frame below answers with an ACK for UPDATE_DO.
		tasks.add(new SendFrameCommand(HomeMaticIPFrameFactory.createOtauUpdateDoFrame(new byte[3], ByteArrayUtils.getBytes(ADDRESS),
				(byte) 5, ByteArrayUtils.getBytes("11223344"), ListenerMode.PERMANENT_LISTENER), ListenerMode.PERMANENT_LISTENER, true));
		transactions().addTransaction(new Transaction(tasks, TransactionPriority.AS_SOON_AS_POSSIBLE, "otau", 12,
				Collections.singletonList(thermostat)));
		// Taking the task makes it current, as the worker would.
		transactions().getNextTask();
		List<JsonObject> otherListener = new CopyOnWriteArrayList<>();
		// This is a second consumer on BACKEND besides the one drain reads, and the state change
		// has to reach both.
		vertx.eventBus().<JsonObject> consumer(BACKEND, message -> otherListener.add(message.body()));

		OTAUFrame status = new OTAUFrame(new ApplicationHeader(ByteArrayUtils.getBytes(ADDRESS), ByteArrayUtils.getBytes(AP_ADDRESS),
				false, false, ApplicationFrameType.OTAU_COMMAD, (byte) 5));
		status.setOTAUFrameType(OTAUFrameType.UPDATE_STATUS);
		status.setAnswer(new OTAUStatus(OTAUFrameType.UPDATE_DO, OTAUFrameAnswerStatusType.ACK));
		handle(status, true, false);

		// The ACK moves the thermostat to PERFORMING_UPDATE.
		assertEquals(HMIPDeviceFirmwareUpdateState.PERFORMING_UPDATE, thermostat.getUpdateState());
		assertEquals(1, only(drain(BACKEND), BackendNotificationType.DEVICE_UPDATE_STATE_CHANGED).size());
		// the marker of drain reaches the other listener after everything before it
		for (long end = System.currentTimeMillis() + 5000; !otherListener.stream().anyMatch(m -> m.containsKey("marker"))
				&& System.currentTimeMillis() < end;) {
			// Eventbus delivery to this consumer is asynchronous, so the loop polls in 10 ms steps
			// for up to five seconds.
			Thread.sleep(10);
		}
		assertEquals(1, only(otherListener, BackendNotificationType.DEVICE_UPDATE_STATE_CHANGED).size());
	}
}
