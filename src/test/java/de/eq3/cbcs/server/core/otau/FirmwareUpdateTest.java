/*
 * Runs a whole server through ServerFixture with stored devices and a firmware image file written
 * to the Firmware.Dir setting, then drives over-the-air updates with backend commands. A daemon
 * thread takes each frame the server sends. OTAU frames go into sent and are answered by answer,
 * which tracks per address in received the image address expected next, and all other frames go
 * into others. Tests wait on DEVICE_UPDATE_STATE_CHANGED notifications and on the sent queue to
 * check frame order and states. Flags set before start change how answer reacts to a multicast
 * data frame or to any image data.
 */
package de.eq3.cbcs.server.core.otau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.InclusionState;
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
import de.eq3.cbcs.server.core.ServerFixture;
import de.eq3.cbcs.server.core.otau.util.Firmwares;
import de.eq3.cbcs.server.core.vertx.CyclicSmokeDetectorAwakening;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUHandlerResponseCode;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.BaseCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceDescriptionCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceTypeCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;

/**
 * Firmware updates from the start: images loaded from <code>Firmware.Dir</code>, the devices on the air of the radio
 * module stand-in answering the OTAU frames as they arrive.
 */
public class FirmwareUpdateTest {

	private static final int PSM = 0x0106;
	private static final int WRC2 = 0x0101;
	private static final int SMOKE_DETECTOR = 0x0103;
	/**
	 * Firmware versions packed into one int. NEW matches the image 1.2.3 that start writes, as the
	 * tests assert through getAvailableFirmwareVersion.
	 */
	private static final int OLD = 0x010000;
	private static final int NEW = 0x010203;
	/**
	 * Destination of image data sent to several devices at once, which the multicast test expects
	 * in place of device addresses.
	 */
	private static final String MULTICAST = "F00001";

	@Rule
	public ServerFixture fixture = new ServerFixture();

	/** the image address each device on the air expects next */
	private final Map<String, Integer> received = new ConcurrentHashMap<>();
	/**
	 * Addresses that stopped answering. answer never advances the expected address of these
	 * devices.
	 */
	private final Set<String> silent = ConcurrentHashMap.newKeySet();
	/** OTAU frames sent to the devices */
	private final BlockingQueue<OTAUFrame> sent = new LinkedBlockingQueue<>();
	/** the other frames sent */
	private final BlockingQueue<IHomeMaticIPFrame> others = new LinkedBlockingQueue<>();
	/** sequence numbers of the frames the devices send on their own */
	private final AtomicInteger ownSequence = new AtomicInteger(0x80);
	/**
	 * Set before start. answer clears it after silencing one device at the first multicast data
	 * frame, so only one device is lost.
	 */
	private volatile boolean silenceAtMulticast;
	/**
	 * Set before start. Every unicast data frame is then met with DC 60 instead of an ACK.
	 */
	private volatile boolean dutyCycleAtData;

	private void store(String sgtin, String address, int type, ListenerMode listenerMode) throws Exception {
		store(sgtin, address, type, listenerMode, OLD);
	}

	private void store(String sgtin, String address, int type, ListenerMode listenerMode, int firmware) throws Exception {
		// Stored before start. Each call writes the same access point record again, so several
		// devices share one access point.
		fixture.store("accesspoints/" + ServerFixture.ACCESS_POINT_ID, new JsonObject().put("accessPointId", ServerFixture.ACCESS_POINT_ID)
				.put("address", ServerFixture.ACCESS_POINT_ADDRESS));
		// The device is stored as INCLUDED with the given firmware, OLD by default.
		fixture.store("devices/" + sgtin, new JsonObject().put("deviceId", sgtin).put("deviceAddress", address)
				.put("accessPointId", ServerFixture.ACCESS_POINT_ID).put("listenerMode", (int) listenerMode.getValue())
				.put("deviceType", type).put("deviceManufacturer", 1).put("firmwareVersion", firmware).put("securityCounter", 1)
				.put("inclusionState", InclusionState.INCLUDED.getValue()));
	}

	/** Starts the server with an image 1.2.3 of the types and the devices on the air. */
	private void start(int... types) throws Exception {
		// The image is written before fixture.start and lists the given type ids.
		// oldSmokeDetectorIsAwakened passes none.
		Files.write(new File(fixture.settings().getProperty("Firmware.Dir"), "image.efw").toPath(),
				Firmwares.image(1, 2, 3, types).encode().getBytes(StandardCharsets.UTF_8));
		fixture.start();
		Thread air = new Thread(() -> {
			// The loop stops once fixture.server() returns null, and it keeps going after any
			// Throwable.
			while (fixture.server() != null) {
				try {
					IHomeMaticIPFrame frame = fixture.nextSentHomeMaticIPFrame();
					if (frame instanceof OTAUFrame) {
						sent.add((OTAUFrame) frame);
						answer((OTAUFrame) frame);
					} else {
						others.add(frame);
					}
				} catch (Throwable e) {
					// nothing sent for a while
				}
			}
		}, "devices");
		// Daemon, so the thread cannot keep the JVM alive after the tests.
		air.setDaemon(true);
		air.start();
	}

	private void command(BaseCommandDTO command) {
		fixture.vertx().eventBus().send("backend.command.hmip", command.toJson());
	}

	private void command(BackendCommandType type, String sgtin) {
		// Every device command uses caller test and request id 1.
		command(new DeviceCommandDTO(ServerFixture.ACCESS_POINT_ID, sgtin, "test", 1, type));
	}

	/** The device answers as it has received the image so far. */
	private void answer(OTAUFrame frame) throws Exception {
		String to = ByteArrayUtils.getHexString(frame.getHeader().getIpDestination());
		// Each answer reuses the sequence number of the frame it answers, and its sender is that
		// frame's destination.
		int sequence = ((ApplicationHeader) frame.getHeader()).getApplicationSequencenumber();
		switch (frame.getOTAUFrameType()) {
		case UPDATE_INIT:
			// INIT restarts the device at image address 0 and acknowledges with 0.
			received.put(to, 0);
			send(to, sequence, OTAUFrameType.UPDATE_INIT, OTAUFrameAnswerStatusType.ACK, 0);
			break;
		case UPDATE_DATA:
			int address = frame.getUpdateFrameAddress();
			// next is the address after this page: a page at 0 with capacity 30 gives 30, where
			// the second UPDATE_DATA starts.
			int next = address + frame.getUpdateData().capacity();
			if (MULTICAST.equals(to)) {
				if (silenceAtMulticast) {
					silenceAtMulticast = false;
					// The first key of received is taken as the lost device, marked silent, and
					// reported to the server as a SILENT line.
					String lost = received.keySet().iterator().next();
					silent.add(lost);
					fixture.receive("SILENT " + lost);
				}
				// No ACK is sent for a multicast page. Devices that are not silent and expect at
				// least this address move to next. For example, with 30 bytes per page, expecting
				// 0 at page 0 gives 30, while expecting 0 at page 30 stays 0.
				received.replaceAll((device, expected) -> silent.contains(device) || expected < address ? expected : Math.max(expected, next));
			} else if (dutyCycleAtData) {
				// the radio is busy before the device answers
				fixture.receive("DC 60");
			} else {
				// A unicast page moves the device to next and acknowledges with that address.
				received.put(to, next);
				send(to, sequence, OTAUFrameType.UPDATE_DATA, OTAUFrameAnswerStatusType.ACK, next);
			}
			break;
		case UPDATE_CONTINUE:
		case UPDATE_END:
			// CONTINUE and END are acknowledged with the address received holds for the device.
			send(to, sequence, frame.getOTAUFrameType(), OTAUFrameAnswerStatusType.ACK, received.get(to));
			break;
		case UPDATE_DO:
			// The UPDATE_DO is acknowledged with its own sequence. The report that follows takes a
			// fresh number from ownSequence.
			send(to, sequence, OTAUFrameType.UPDATE_DO, OTAUFrameAnswerStatusType.ACK, 0);
			// done, the device reports it with the new firmware
			send(to, ownSequence.getAndIncrement(), OTAUFrameType.UPDATE_DO, OTAUFrameAnswerStatusType.ACK, 0);
			break;
		default:
			break;
		}
	}

	/** The device sends an OTAU status. */
	private void send(String from, int sequence, OTAUFrameType answerTo, OTAUFrameAnswerStatusType status, int expected)
			throws Exception {
		OTAUFrame frame = new OTAUFrame(new ApplicationHeader(ByteArrayUtils.getBytes(from),
				ByteArrayUtils.getBytes(ServerFixture.ACCESS_POINT_ADDRESS), false, false, ApplicationFrameType.OTAU_COMMAD,
				(byte) sequence));
		frame.setOTAUFrameType(OTAUFrameType.UPDATE_STATUS);
		OTAUStatus answer = new OTAUStatus(answerTo, status);
		// The expected address tells the server where the device wants the next page to start.
		answer.setExpectedImageDataAddress(expected);
		frame.setAnswer(answer);
		fixture.receive(frame);
	}

	private OTAUFrame nextSent(OTAUFrameType type, String to) throws Exception {
		// Waits up to 10 seconds for the next OTAU frame and fails if none comes.
		OTAUFrame frame = sent.poll(10, TimeUnit.SECONDS);
		assertNotNull(type + " not sent", frame);
		assertEquals(type, frame.getOTAUFrameType());
		assertEquals(to, ByteArrayUtils.getHexString(frame.getHeader().getIpDestination()));
		return frame;
	}

	private void assertState(String sgtin, HMIPDeviceFirmwareUpdateState state) throws InterruptedException {
		// Waits through fixture.notification for this SGTIN's DEVICE_UPDATE_STATE_CHANGED with the
		// given state name, compared as a string.
		fixture.notification(json -> json.getInteger("notification.type") == BackendNotificationType.DEVICE_UPDATE_STATE_CHANGED.getValue()
				&& sgtin.equals(json.getString("device.id")) && state.name().equals(json.getString("device.updatestate")), sgtin + " " + state);
	}

	private HMIPDevice device(String sgtin) {
		// Reads the device the server keeps in the local shared map devicemanagement.hmip.devices.
		return fixture.vertx().sharedData().<String, HMIPDevice> getLocalMap("devicemanagement.hmip.devices").get(sgtin);
	}

	/** A permanent listener gets its image page by page as it asks and, told to, runs the new firmware. */
	@Test
	public void permanentListenerIsUpdated() throws Exception {
		store("3014F711A0000000000000A1", "1A2B01", PSM, ListenerMode.PERMANENT_LISTENER);
		start(PSM);
		command(new DeviceTypeCommandDTO(PSM, "test", 1, BackendCommandType.FIRMWARE_UPDATE_LOAD_TYPE));

		assertState("3014F711A0000000000000A1", HMIPDeviceFirmwareUpdateState.NEW_FIRMWARE_AVAILABLE);
		assertState("3014F711A0000000000000A1", HMIPDeviceFirmwareUpdateState.DELIVER_FIRMWARE_IMAGE);
		nextSent(OTAUFrameType.UPDATE_INIT, "1A2B01");
		assertEquals(0, nextSent(OTAUFrameType.UPDATE_DATA, "1A2B01").getUpdateFrameAddress());
		// The ACK of the first page names 30, and that is where the second page starts.
		assertEquals(30, nextSent(OTAUFrameType.UPDATE_DATA, "1A2B01").getUpdateFrameAddress());
		nextSent(OTAUFrameType.UPDATE_END, "1A2B01");
		assertState("3014F711A0000000000000A1", HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE);
		// READY_FOR_UPDATE means the image is delivered but not yet run: available version NEW,
		// running version OLD.
		assertEquals(NEW, device("3014F711A0000000000000A1").getAvailableFirmwareVersion());
		assertEquals(OLD, device("3014F711A0000000000000A1").getFirmwareVersion());

		command(BackendCommandType.DEVICE_DO_UPDATE, "3014F711A0000000000000A1");
		nextSent(OTAUFrameType.UPDATE_DO, "1A2B01");
		// After UPDATE_DO, the device's own report with the new firmware takes the state from
		// PERFORMING_UPDATE to UP_TO_DATE.
		assertState("3014F711A0000000000000A1", HMIPDeviceFirmwareUpdateState.PERFORMING_UPDATE);
		assertState("3014F711A0000000000000A1", HMIPDeviceFirmwareUpdateState.UP_TO_DATE);
		assertEquals(NEW, device("3014F711A0000000000000A1").getFirmwareVersion());
		// Nothing more is sent once the update is done.
		assertNull(sent.poll(200, TimeUnit.MILLISECONDS));
	}

	/** An event listener gets its image and does the update when it wakes up. */
	@Test
	public void eventListenerIsUpdatedWhenAwake() throws Exception {
		store("3014F711A0000000000000B1", "1A2B11", WRC2, ListenerMode.EVENT_LISTENER);
		start(WRC2);
		command(new BaseCommandDTO("test", 1, BackendCommandType.FIRMWARE_UPDATE_LOAD_ALL));

		assertState("3014F711A0000000000000B1", HMIPDeviceFirmwareUpdateState.NEW_FIRMWARE_AVAILABLE);
		// While the event listener sleeps, no OTAU frame is sent within 300 ms.
		assertNull(sent.poll(300, TimeUnit.MILLISECONDS));
		// wake sends a status frame from the device, and delivery of the image starts only after
		// it.
		wake("1A2B11");
		assertState("3014F711A0000000000000B1", HMIPDeviceFirmwareUpdateState.DELIVER_FIRMWARE_IMAGE);
		nextSent(OTAUFrameType.UPDATE_INIT, "1A2B11");
		assertEquals(0, nextSent(OTAUFrameType.UPDATE_DATA, "1A2B11").getUpdateFrameAddress());
		assertEquals(30, nextSent(OTAUFrameType.UPDATE_DATA, "1A2B11").getUpdateFrameAddress());
		nextSent(OTAUFrameType.UPDATE_END, "1A2B11");
		assertState("3014F711A0000000000000B1", HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE);

		// told while it sleeps, the update waits for the device; a cancelled one is not done
		command(BackendCommandType.DEVICE_DO_UPDATE, "3014F711A0000000000000B1");
		assertState("3014F711A0000000000000B1", HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING);
		// Cancelling the pending update returns the device to READY_FOR_UPDATE.
		command(BackendCommandType.DEVICE_DO_UPDATE_CANCEL_PENDING, "3014F711A0000000000000B1");
		assertState("3014F711A0000000000000B1", HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE);
		command(BackendCommandType.DEVICE_DO_UPDATE, "3014F711A0000000000000B1");
		assertState("3014F711A0000000000000B1", HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING);
		// While the device sleeps, the pending update sends nothing.
		assertNull(sent.poll(300, TimeUnit.MILLISECONDS));
		wake("1A2B11");
		nextSent(OTAUFrameType.UPDATE_DO, "1A2B11");
		assertState("3014F711A0000000000000B1", HMIPDeviceFirmwareUpdateState.UP_TO_DATE);
		assertEquals(NEW, device("3014F711A0000000000000B1").getFirmwareVersion());
	}

	/** The device wakes up: it reports its battery and asks for an answer. */
	private void wake(String address) throws Exception {
		// The wake frame takes its sequence from ownSequence, which is shared with the reports
		// answer sends.
		StatusFrame status = new StatusFrame(new ApplicationHeader(ByteArrayUtils.getBytes(address),
				ByteArrayUtils.getBytes(ServerFixture.ACCESS_POINT_ADDRESS), true, false, ApplicationFrameType.STATUS,
				(byte) ownSequence.getAndIncrement()));
		status.getStatusData().add(new StatusData((byte) 0, StatusDataType.OPERATING_VOLTAGE, 1, new byte[] { 30 }));
		fixture.receive(status);
	}

	/** Several permanent listeners of one type get the image by multicast; one that stops answering is dropped. */
	@Test
	public void devicesOfOneTypeAreUpdatedByMulticast() throws Exception {
		for (int i = 1; i <= 3; i++) {
			// Three PSMs at 1A2B21, 1A2B22 and 1A2B23.
			store("3014F711A0000000000000C" + i, "1A2B2" + i, PSM, ListenerMode.PERMANENT_LISTENER);
		}
		// Set before start so the answering thread sees it at the first multicast page.
		silenceAtMulticast = true;
		start(PSM);
		// FIRMWARE_UPDATE_LOAD_TYPES takes the id of a device description, read here from a stored
		// device.
		String description = ((HMIPDeviceDescription) device("3014F711A0000000000000C1").getDeviceDescription()).getId();
		command(new DeviceDescriptionCommandDTO(description, "test", 1, BackendCommandType.FIRMWARE_UPDATE_LOAD_TYPES));

		for (int i = 0; i < 3; i++) {
			// One UPDATE_INIT per device. They may arrive in any order, so destinations are not
			// checked.
			assertEquals(OTAUFrameType.UPDATE_INIT, sent.poll(10, TimeUnit.SECONDS).getOTAUFrameType());
		}
		// Image data then goes once to MULTICAST rather than to each device.
		assertEquals(0, nextSent(OTAUFrameType.UPDATE_DATA, MULTICAST).getUpdateFrameAddress());
		assertEquals(30, nextSent(OTAUFrameType.UPDATE_DATA, MULTICAST).getUpdateFrameAddress());
		Set<String> ready = ConcurrentHashMap.newKeySet();
		// Two READY_FOR_UPDATE notifications, one for each device that kept answering.
		for (int i = 0; i < 2; i++) {
			ready.add(fixture.notification(json -> "READY_FOR_UPDATE".equals(json.getString("device.updatestate")), "ready")
					.getString("device.id"));
		}
		// The last character of the silent address 1A2B2i, at index 5, rebuilds the lost device's
		// SGTIN.
		String lost = "3014F711A0000000000000C" + silent.iterator().next().charAt(5);
		assertEquals(2, ready.size());
		assertFalse(ready.contains(lost));
		// The lost device falls back to NEW_FIRMWARE_AVAILABLE with one OTAU error counted.
		assertEquals(HMIPDeviceFirmwareUpdateState.NEW_FIRMWARE_AVAILABLE, device(lost).getUpdateState());
		assertEquals(1, device(lost).getOtauErrorCount());
	}

	/** Above the duty cycle limit of the access point the transfer is suspended. */
	@Test
	public void highDutyCycleSuspendsTheTransfer() throws Exception {
		store("3014F711A0000000000000D1", "1A2B31", PSM, ListenerMode.PERMANENT_LISTENER);
		dutyCycleAtData = true;
		start(PSM);
		BlockingQueue<JsonObject> responses = new LinkedBlockingQueue<>();
		// Registered before the command so that no handler response can be missed.
		fixture.vertx().eventBus().<JsonObject> consumer("firmware.update.handler.response", message -> responses.add(message.body()));
		command(new BaseCommandDTO("test", 1, BackendCommandType.FIRMWARE_UPDATE_LOAD_ALL));

		nextSent(OTAUFrameType.UPDATE_INIT, "1A2B31");
		nextSent(OTAUFrameType.UPDATE_DATA, "1A2B31");
		// The DC 60 line shows up as a DUTY_CYCLE_EVENT of 60.
		assertEquals(60, fixture.notification(BackendNotificationType.DUTY_CYCLE_EVENT).getDouble("accesspoint.dutycycle"), 0.01);
		JsonObject response;
		// Responses are read until one mentions TASK_SUSPENDED, skipping those before it, with up
		// to 10 seconds for each.
		do {
			response = responses.poll(10, TimeUnit.SECONDS);
			assertNotNull(response);
		} while (!response.encode().contains(OTAUHandlerResponseCode.TASK_SUSPENDED.name()));
		// After the suspension, nothing is sent for 500 ms and the device stays in
		// DELIVER_FIRMWARE_IMAGE.
		assertNull(sent.poll(500, TimeUnit.MILLISECONDS));
		assertEquals(HMIPDeviceFirmwareUpdateState.DELIVER_FIRMWARE_IMAGE, device("3014F711A0000000000000D1").getUpdateState());
	}

	/** The cyclic awakening picks the smoke detector of old firmware and sends its command to all smoke detectors. */
	@Test
	public void oldSmokeDetectorIsAwakened() throws Exception {
		// E1 is stored with a firmware version above OLD, so only E2 is expected to be picked.
		store("3014F711A0000000000000E1", "1A2B41", SMOKE_DETECTOR, ListenerMode.PERMANENT_LISTENER, 0x01000C);
		store("3014F711A0000000000000E2", "1A2B42", SMOKE_DETECTOR, ListenerMode.PERMANENT_LISTENER, OLD);
		start();
		BlockingQueue<JsonObject> commands = fixture.commands();
		CyclicSmokeDetectorAwakening awakening = new CyclicSmokeDetectorAwakening();
		CompletableFuture<String> deployed = new CompletableFuture<>();
		// The verticle is deployed, and the test waits up to 10 seconds for it before calling its
		// handler.
		fixture.vertx().deployVerticle(awakening, result -> deployed.complete(result.result()));
		deployed.get(10, TimeUnit.SECONDS);

		// Runs one awakening directly by calling the handler with 0L.
		awakening.handle(0L);

		JsonObject command = commands.poll(10, TimeUnit.SECONDS);
		assertEquals(BackendCommandType.DEVICE_VALUE_SET_DEVIANT_ADDRESS.getValue(), command.getString("command"));
		// The command goes to E2, the smoke detector with OLD firmware.
		assertEquals("3014F711A0000000000000E2", command.getString("device.id"));
		IHomeMaticIPFrame frame = others.poll(10, TimeUnit.SECONDS);
		assertNotNull(frame);
		// The frame the answering thread put into others goes to F00005 rather than to a single
		// device address.
		assertEquals("F00005", ByteArrayUtils.getHexString(frame.getHeader().getIpDestination()));
	}
}
