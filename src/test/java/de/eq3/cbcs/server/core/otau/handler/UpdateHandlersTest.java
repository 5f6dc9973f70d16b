/*
 * Drives the firmware-update handlers on a real Vert.x instance while the test plays the radio
 * worker, the devices and the coprocessor. setUp registers event-bus consumers on one context: a
 * radio-worker consumer moves queued transaction tasks into tasks, forwarders send notifications
 * on to the current handler's queue addresses, and a sink collects handler responses. Each test
 * creates a handler through on(), starts it, then alternates between taking the next task,
 * asserting its frame and simulating an answer. All handler calls and simulated answers go through
 * on(), so they run on the same context thread as the handler and the consumers.
 */
package de.eq3.cbcs.server.core.otau.handler;

import static de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrameAnswerStatusType.ACK;
import static de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrameType.UPDATE_CONTINUE;
import static de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrameType.UPDATE_DATA;
import static de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrameType.UPDATE_END;
import static de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrameType.UPDATE_INIT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.DeviceTypeCatalogue;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.hmipcommand.SendFrameOnOtauIntervalCommand;
import de.eq3.cbcs.protocol.hmip.Frames;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrame;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrameAnswerStatusType;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrameType;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.otau.util.FirmwareImage;
import de.eq3.cbcs.server.core.otau.util.Firmwares;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUOTAUFrameEventDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUTransactionResponseMessageDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUBaseHandlerResponseDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUHandlerResponseCode;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelParameterNotificationDTO;

import io.vertx.core.Context;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The update handlers driven as the firmware-update manager drives them: created and started on one context, the
 * device's OTAU frames and the backend notifications forwarded to their addresses; the test also takes the tasks of
 * the access point as the radio worker does.
 */
public class UpdateHandlersTest {

	private static final String AP_ID = "3014F711A061A7D569A5B1C0";
	private static final String DEVICE = "3014F711A0001F5A49A4B1D1";
	private static final String DEVICE_2 = "3014F711A0001F5A49A4B1D2";
	/**
	 * PSM and FIRMWARE select the device type: setUp looks up the key (1, PSM) and takes the type
	 * for version FIRMWARE, and the image is built for the same PSM.
	 */
	private static final int PSM = 0x0106;
	private static final int FIRMWARE = 0x010000;
	private static final byte UPDATE_ID = 5;

	/**
	 * Static, so the catalogue is loaded once for all tests, while every test gets a fresh Vert.x
	 * instance.
	 */
	private static DeviceTypeCatalogue catalogue;

	private Vertx vertx;
	private Context context;
	private ShareableHMIPAccessPoint accessPoint;
	private DeviceType deviceType;
	private FirmwareImage image;
	/** the handler the manager forwards to */
	private volatile AbstractUpdateHandler handler;
	/**
	 * Commands the simulated radio worker took from the access point's transaction manager, in the
	 * order they were taken.
	 */
	private final BlockingQueue<Object> tasks = new LinkedBlockingQueue<>();
	private final BlockingQueue<JsonObject> responses = new LinkedBlockingQueue<>();

	@Before
	public void setUp() throws Exception {
		ServiceProperties.init(new Properties());
		vertx = Vertx.vertx();
		context = vertx.getOrCreateContext();
		// The class lock keeps two concurrent setUp calls from both loading the catalogue.
		synchronized (UpdateHandlersTest.class) {
			if (catalogue == null) {
				catalogue = DeviceTypeCatalogue.load(null);
			}
		}
		// Local maps belong to one Vert.x instance, so the device-type map is refilled from the
		// static catalogue for each test.
		LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> types = vertx.sharedData().getLocalMap("devicemanagement.hmip.devicetypes");
		types.putAll(catalogue.getDeviceTypeLists(DeviceTypeMapKey::new));
		deviceType = types.get(new DeviceTypeMapKey(1, PSM)).getDeviceTypeByVersion(FIRMWARE);
		accessPoint = new ShareableHMIPAccessPoint(vertx, AP_ID);
		// Registered under AP_ID, the access-point id carried by every simulated notification
		// below.
		vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints").put(AP_ID, accessPoint);
		image = new FirmwareImage(new JsonObject().put("image", Firmwares.image(1, 2, 3, PSM).encode()));
		// The consumers are registered on the test context, so their callbacks run on the same
		// thread as the handler.
		on(() -> {
			EventBus bus = vertx.eventBus();
			bus.consumer("rf.out.hmip", message -> take(accessPoint.getTransactionManager()));
			// The handler field is read at delivery time, so notifications always go to the
			// handler most recently assigned.
			bus.<JsonObject> consumer("firmware.update.notification",
					message -> bus.send(AbstractUpdateHandler.HANDLER_NOTIFICATION_QUEUE_PREFIX + handler.getCallerId(), message.body()));
			bus.<JsonObject> consumer("backend.notification.hmip",
					message -> bus.send(AbstractUpdateHandler.BACKEND_NOTIFICATION_QUEUE_PREFIX + handler.getCallerId(), message.body()));
			bus.<JsonObject> consumer("firmware.update.handler.response", message -> responses.add(message.body()));
			return null;
		});
	}

	@After
	public void tearDown() throws Exception {
		// close is asynchronous. Waiting up to 10 s keeps one test's Vert.x instance from
		// overlapping the next test's instance.
		CompletableFuture<Void> closed = new CompletableFuture<>();
		vertx.close(result -> closed.complete(null));
		closed.get(10, TimeUnit.SECONDS);
	}

	/**
	 * Runs call on the test context and blocks the test thread for up to 5 s. A Throwable thrown
	 * inside, including a failed assertion, is rethrown wrapped in an ExecutionException, so it
	 * fails the test. Calling this from the context itself would block that thread until the
	 * timeout.
	 */
	private <T> T on(Callable<T> call) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		context.runOnContext(v -> {
			try {
				result.complete(call.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(5, TimeUnit.SECONDS);
	}

	private void publish(String address, JsonObject body) throws Exception {
		on(() -> {
			vertx.eventBus().publish(address, body);
			return null;
		});
	}

	/**
	 * The device gets version FIRMWARE and radio address address, which is the hex string the
	 * frame destinations are compared against. It is registered both in the shared device map and
	 * on the access point.
	 */
	private ShareableHMIPDevice device(String sgtin, String address, ListenerMode listenerMode) {
		ShareableHMIPDevice device = new ShareableHMIPDevice(sgtin, (HMIPDeviceDescription) deviceType.getDeviceDescription(), address,
				FIRMWARE, 0, (byte) 0, listenerMode, deviceType);
		vertx.sharedData().getLocalMap("devicemanagement.hmip.devices").put(sgtin, device);
		accessPoint.addDevice(device);
		return device;
	}

	/**
	 * Creation and start are two separate context calls, so handler is assigned before start runs.
	 * restart true expects TASK_STARTED, and false expects TASK_CONTINUED.
	 */
	private void start(Callable<AbstractUpdateHandler> create, boolean restart) throws Exception {
		handler = on(create);
		on(() -> {
			handler.start(restart);
			return null;
		});
		assertResponse(restart ? OTAUHandlerResponseCode.TASK_STARTED : OTAUHandlerResponseCode.TASK_CONTINUED);
	}

	private void assertResponse(OTAUHandlerResponseCode code) throws InterruptedException {
		// Polls for up to 5 s. On a timeout the assertion message is the expected code's name, and
		// the handler id must match the current handler.
		JsonObject json = responses.poll(5, TimeUnit.SECONDS);
		assertNotNull(code.name(), json);
		OTAUBaseHandlerResponseDTO response = new OTAUBaseHandlerResponseDTO();
		response.init(json);
		assertEquals(handler.getHandlerId(), response.getHandlerId());
		assertEquals(code, response.getResponseCode());
	}

	/** The radio worker runs the next task, if there is one. */
	private void take(TransactionManager manager) {
		// getNextTask can return null when nothing is ready, and then nothing is added.
		Object task = manager.getNextTask();
		if (task != null) {
			tasks.add(task);
		}
	}

	private Object nextTask() throws InterruptedException {
		Object task = tasks.poll(5, TimeUnit.SECONDS);
		assertNotNull("no task queued", task);
		return task;
	}

	/**
	 * Throws ClassCastException unless the task is a SendFrameCommand carrying an OTAUFrame.
	 */
	private static OTAUFrame frame(Object task) {
		return (OTAUFrame) ((SendFrameCommand) task).getFrame();
	}

	private static String destination(Object task) {
		return ByteArrayUtils.getHexString(frame(task).getHeader().getDestination());
	}

	/**
	 * Fills the answered frame type and the status as two hex digits each and expectedAddress as
	 * six hex digits. For example, expectedAddress 30 becomes 00001E.
	 */
	private static byte[] status(OTAUFrameType answerTo, OTAUFrameAnswerStatusType status, int expectedAddress) {
		return Frames.bytes(String.format("%s 3F21 03%02X%02X%06X", Frames.APP, answerTo.getValue(), status.getValue(), expectedAddress));
	}

	/** The device answers the running transaction, as HMIPApplicationHandler hands the answer on. */
	private void answer(String deviceId, OTAUFrameType answerTo, OTAUFrameAnswerStatusType status, int expectedAddress) throws Exception {
		// The running transaction must have finished successfully. Finishing it yields the request
		// id, which is published together with the transaction's caller id. take() then passes on
		// a task only if one is already queued.
		on(() -> {
			TransactionManager manager = accessPoint.getTransactionManager();
			String callerId = manager.getCurrentTransactionCallerID();
			assertTrue(manager.taskFinishedSuccessfully());
			int requestId = manager.finishTransaction();
			vertx.eventBus().publish("firmware.update.notification", new OTAUTransactionResponseMessageDTO(AP_ID, deviceId, callerId,
					requestId, status(answerTo, status, expectedAddress)).toJson());
			take(manager);
			return null;
		});
	}

	/**
	 * The coprocessor has sent the data frame on the OTAU interval (transaction ACK, then the OTAU response listener's
	 * ACK); a device then reports the address it expects next in an event.
	 */
	private void sent(String deviceId, int expectedAddress) throws Exception {
		// Unlike answer(), this ignores whether the task finished successfully. It publishes two
		// RESPONSE_ACKs: the first carries the transaction's caller and request id, the second the
		// fixed caller "otau.interval.response" with request id -1.
		on(() -> {
			TransactionManager manager = accessPoint.getTransactionManager();
			String callerId = manager.getCurrentTransactionCallerID();
			manager.taskFinishedSuccessfully();
			int requestId = manager.finishTransaction();
			EventBus bus = vertx.eventBus();
			bus.publish("backend.notification.hmip",
					new AccessPointNotificationDTO(AP_ID, callerId, requestId, BackendNotificationType.RESPONSE_ACK).toJson());
			bus.publish("backend.notification.hmip",
					new AccessPointNotificationDTO(AP_ID, "otau.interval.response", -1, BackendNotificationType.RESPONSE_ACK).toJson());
			// A null deviceId stands for a multicast data frame, after which no device reports an
			// expected address.
			if (deviceId != null) {
				bus.publish("firmware.update.notification",
						new OTAUOTAUFrameEventDTO(AP_ID, deviceId, "event", -1, status(UPDATE_DATA, ACK, expectedAddress)).toJson());
			}
			take(manager);
			return null;
		});
	}

	/**
	 * Besides the destination and chunk address, the payload must equal
	 * image.getImageChunk(address). The final cast fails unless the task was sent on the OTAU
	 * interval.
	 */
	private void assertData(Object task, String destination, int address, boolean newInterval) {
		assertEquals(destination, destination(task));
		assertEquals(address, frame(task).getUpdateFrameAddress());
		assertArrayEquals(image.getImageChunk(address), frame(task).getUpdateData().array());
		assertEquals(newInterval, ((SendFrameOnOtauIntervalCommand) task).isStartNewInterval());
	}

	/** A frame sent to one device in a transaction that waits for the device's answer. */
	private static void assertUnicast(Object task, HomeMaticIPFrameType frameType, String destination) {
		// Interval commands are rejected first, so the later SendFrameCommand cast and the
		// answer-expected check apply only to plain transactions.
		assertFalse(task instanceof SendFrameOnOtauIntervalCommand);
		assertEquals(frameType, frame(task).getFrameType());
		assertEquals(destination, destination(task));
		assertTrue(((SendFrameCommand) task).isAnwerFrameExpected());
	}

	/** The unicast device acknowledges the last chunk from <code>address</code> on and the end of the update. */
	private void sendTheRestAndEnd(int address, boolean newInterval) throws Exception {
		// The device then reports Firmwares.SIZE, the image size, as its next address, so no data
		// is left and the handler sends END.
		assertData(nextTask(), "1A2B3C", address, newInterval);
		sent(DEVICE, Firmwares.SIZE);
		assertUnicast(nextTask(), HomeMaticIPFrameType.HMIP_APP_OTAU_UPDATE_END, "1A2B3C");
		answer(DEVICE, UPDATE_END, ACK, Firmwares.SIZE);
		assertResponse(OTAUHandlerResponseCode.TASK_FINISHED);
	}

	/** A continued update: CONTINUE learns where the device stands, then SEND, END, DONE. */
	@Test
	public void permanentListenerUnicastContinuesWhereItsDeviceStands() throws Exception {
		HMIPDevice device = device(DEVICE, "1A2B3C", ListenerMode.PERMANENT_LISTENER);
		// restart false is a continued update, so start expects TASK_CONTINUED.
		start(() -> new PermanentListenerUnicastHandler(vertx, accessPoint, image, deviceType, UPDATE_ID, Arrays.asList(device)), false);

		// a permanent listener is asked with a data frame where it stands
		assertUnicast(nextTask(), HomeMaticIPFrameType.HMIP_APP_OTAU_UPDATE_DATA, "1A2B3C");
		// Reporting expected address 30 makes the next data frame start at chunk address 30, sent
		// on a new interval.
		answer(DEVICE, UPDATE_DATA, ACK, 30);

		sendTheRestAndEnd(30, true);
	}

	/**
	 * INIT each device, SEND to the multicast address, CONTINUE (check each device) after <code>checkInterval</code>
	 * chunks, END each device, DONE. The start (FirmwareUpdateTest) never checks: its interval is 20, the image two chunks.
	 */
	@Test
	public void permanentListenerMulticastUpdatesAllDevicesTogether() throws Exception {
		Collection<HMIPDevice> devices = Arrays.asList(device(DEVICE, "1A2B3C", ListenerMode.PERMANENT_LISTENER),
				device(DEVICE_2, "1A2B3D", ListenerMode.CYCLIC_LISTENER));
		// a unicast check of the devices after every multicast data frame
		start(() -> new PermanentListenerMulticastHandler(vertx, accessPoint, image, deviceType, UPDATE_ID, devices, 1), true);

		// The INIT order is not fixed, so the answering device is chosen from each frame's
		// destination.
		for (int i = 0; i < 2; i++) {
			Object init = nextTask();
			assertEquals(HomeMaticIPFrameType.HMIP_APP_OTAU_INIT, frame(init).getFrameType());
			answer("1A2B3C".equals(destination(init)) ? DEVICE : DEVICE_2, UPDATE_INIT, ACK, 0);
		}
		// Data goes to the multicast address F00001 rather than to a device.
		assertData(nextTask(), "F00001", 0, true);
		sent(null, 0);

		for (int i = 0; i < 2; i++) {
			Object check = nextTask();
			// The permanent listener is checked with a data frame. The cyclic listener gets
			// CONTINUE carrying address 30, and both answer that they expect 30.
			if ("1A2B3C".equals(destination(check))) {
				assertUnicast(check, HomeMaticIPFrameType.HMIP_APP_OTAU_UPDATE_DATA, "1A2B3C");
				answer(DEVICE, UPDATE_DATA, ACK, 30);
			} else {
				assertUnicast(check, HomeMaticIPFrameType.HMIP_APP_OTAU_UPDATE_CONTINUE, "1A2B3D");
				assertEquals(30, frame(check).getUpdateFrameAddress());
				answer(DEVICE_2, UPDATE_CONTINUE, ACK, 30);
			}
		}
		// After both devices report 30, the second chunk is multicast from 30.
		assertData(nextTask(), "F00001", 30, true);
		sent(null, 0);

		for (int i = 0; i < 2; i++) {
			Object end = nextTask();
			assertEquals(HomeMaticIPFrameType.HMIP_APP_OTAU_UPDATE_END, frame(end).getFrameType());
			assertTrue(((SendFrameCommand) end).isAnwerFrameExpected());
			answer("1A2B3C".equals(destination(end)) ? DEVICE : DEVICE_2, UPDATE_END, ACK, Firmwares.SIZE);
		}
		assertResponse(OTAUHandlerResponseCode.TASK_FINISHED);
	}

	/** UNKNOWN_PARAMETER is logged once, no longer falling through to the "unhandled notification" branch. */
	@Test
	public void unknownParameterIsNotAlsoLoggedAsUnhandled() throws Exception {
		// Each handler is created but never started. The UNKNOWN_PARAMETER notification still
		// reaches it through the backend forwarder.
		List<HMIPDevice> devices = Arrays.asList(device(DEVICE, "1A2B3C", ListenerMode.PERMANENT_LISTENER));
		List<String> lines = new CopyOnWriteArrayList<>();
		// Collects each formatted message. It has no filter and no layout, and exceptions in it
		// are ignored.
		AbstractAppender appender = new AbstractAppender("otau", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				lines.add(event.getMessage().getFormattedMessage());
			}
		};
		appender.start();
		LoggerContext logging = LoggerContext.getContext(false);
		List<Callable<AbstractUpdateHandler>> handlers = Arrays.asList(
				() -> new PermanentListenerUnicastHandler(vertx, accessPoint, image, deviceType, UPDATE_ID, devices),
				() -> new PermanentListenerMulticastHandler(vertx, accessPoint, image, deviceType, UPDATE_ID, devices, 20));
		for (Callable<AbstractUpdateHandler> create : handlers) {
			handler = on(create);
			String name = handler.getClass().getName();
			// Additivity is false, so this handler class logs at DEBUG only into the test
			// appender.
			LoggerConfig config = new LoggerConfig(name, Level.DEBUG, false);
			config.addAppender(appender, Level.DEBUG, null);
			logging.getConfiguration().addLogger(name, config);
			logging.updateLoggers();
			try {
				publish("backend.notification.hmip", new DeviceChannelParameterNotificationDTO(AP_ID, DEVICE, 1, "backend",
						3, BackendNotificationType.UNKNOWN_PARAMETER, "EVENT_DELAY").toJson());
				// Waits at most 500 × 10 ms = 5 s for the first line.
				for (int i = 0; i < 500 && lines.isEmpty(); i++) {
					Thread.sleep(10);
				}
				// A no-op run on the context returns only after any work queued before it has run,
				// so a second log line for the same notification would be counted.
				on(() -> null);
				assertEquals(name, 1, lines.size());
				assertTrue(lines.get(0).contains("UNKNOWN_PARAMETER"));
			} finally {
				// Removing the logger and clearing lines keeps the first handler's output from
				// reaching the second pass.
				logging.getConfiguration().removeLogger(name);
				logging.updateLoggers();
				lines.clear();
			}
		}
	}

	/** The suspension time, shortened to 1 ms, no longer moves a handler on that was aborted while suspended. */
	@Test
	public void abortedHandlerStaysSuspended() throws Exception {
		HMIPDevice device = device(DEVICE, "1A2B3C", ListenerMode.PERMANENT_LISTENER);
		// Every call is delegated to the real instance. Only setTimer with a delay equal to
		// SUSPENSION_TIME gets 1 ms instead. The name is checked first, so calls without
		// arguments, whose args is null, never reach args[0].
		Vertx shortSuspension = (Vertx) Proxy.newProxyInstance(Vertx.class.getClassLoader(), new Class<?>[] { Vertx.class },
				(proxy, method, args) -> method.invoke(vertx, "setTimer".equals(method.getName())
						&& args[0].equals(AbstractUpdateHandler.SUSPENSION_TIME) ? new Object[] { 1L, args[1] } : args));
		handler = on(() -> new PermanentListenerUnicastHandler(shortSuspension, accessPoint, image, deviceType, UPDATE_ID,
				Arrays.asList(device)));
		on(() -> {
			// Suspending and aborting happen in one context call, so the 1 ms timer cannot fire
			// between them.
			handler.performNextStep(HandlerState.SUSPENDED);
			handler.abort();
			return null;
		});
		assertResponse(OTAUHandlerResponseCode.TASK_ABORTED);
		// 100 ms is far beyond the 1 ms timer. The state is then read on the context.
		Thread.sleep(100);
		assertEquals(HandlerState.SUSPENDED, on(handler::getHandlerState));
	}
}
