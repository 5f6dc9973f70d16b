/*
 * Tests the cyclic-listener watchdog. Wall thermostats are registered on one access point with
 * their type's default CYCLIC_INFO configuration and a chosen age for their last cyclic message.
 * The check is then started either by connecting the access point or by calling the periodic
 * handler directly. Results are read from channel 0's UNREACH value and from the notifications
 * collected off the backend event-bus address. A third test runs CyclicTimeoutUpdateCommand,
 * answers its persistence load on the event bus, and checks the recomputed timeout interval.
 */
package de.eq3.cbcs.server.core.devicemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CyclicListenerTest {

	private static final String ACCESS_POINT_ID = "3014F711A061A7D569A5B1C1";
	/** WTH defaults: CYCLIC_INFO_MSG 1, _DIS 1, _DIS_UNCHANGED 20, _OVERDUE_THRESHOLD 2 */
	private static final long WTH_TIMEOUT = (1 + 1) * (20 + 1) * (2 + 1) * 184000L;

	private Vertx vertx;
	private ShareableHMIPAccessPoint accessPoint;
	/**
	 * Filled by the event-bus consumer registered in setUp and read by the tests with timed polls;
	 * as a field initialiser it starts empty for each test instance.
	 */
	private final BlockingQueue<JsonObject> notifications = new LinkedBlockingQueue<>();

	@Before
	public void setUp() throws Exception {
		Properties properties = new Properties();
		// A short timer cycle and no start delay let the periodic check run soon after the access
		// point connects, so the first test's 10-second polls see its notifications.
		properties.setProperty("CyclicTimeout.TimerCycleTime", "1");
		properties.setProperty("CyclicTimeout.TimerStartMaxDelay", "0");
		ServiceProperties.init(properties);
		vertx = Vertx.vertx();
		// Copies the bundled catalogue's device-type lists into the shared map under
		// DeviceTypeMapKey, as start-up fills it.
		vertx.sharedData().<DeviceTypeMapKey, ShareableDeviceTypeList> getLocalMap("devicemanagement.hmip.devicetypes")
				.putAll(Devices.catalogue().getDeviceTypeLists(DeviceTypeMapKey::new));
		accessPoint = new ShareableHMIPAccessPoint(vertx, ACCESS_POINT_ID);
		vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints").put(ACCESS_POINT_ID, accessPoint);
		vertx.eventBus().<JsonObject> consumer("backend.notification.hmip", message -> notifications.add(message.body()));
	}

	@After
	public void tearDown() throws Exception {
		// vertx.close is asynchronous; blocking on its callback for at most 10 seconds keeps one
		// test's Vert.x from overlapping the next, and a timeout makes get throw and fail
		// teardown.
		CompletableFuture<Void> closed = new CompletableFuture<>();
		vertx.close(result -> closed.complete(null));
		closed.get(10, TimeUnit.SECONDS);
	}

	/** An included wall thermostat whose last cyclic message is <code>age</code> ms old. */
	private ShareableHMIPDevice thermostat(String sgtin, String address, long age) throws Exception {
		// Builds a WTH as a cyclic listener, includes it and registers it with its default cyclic
		// configuration, and only then backdates the last cyclic message by age ms; age
		// WTH_TIMEOUT + 60000 puts it a minute past its timeout, age 0 makes it current.
		ShareableHMIPDevice device = Devices.create(sgtin, address, Devices.WTH, ListenerMode.CYCLIC_LISTENER);
		device.setInclusionState(InclusionState.INCLUDED);
		Devices.addExisting(vertx, accessPoint, device, Devices.cyclicConfiguration(device));
		device.setLastCyclicInfoTelegramTimestamp(System.currentTimeMillis() - age);
		return device;
	}

	private static Object unreach(ShareableHMIPDevice device) {
		// Null when channel 0 holds no UNREACH value object yet, otherwise the value it holds,
		// which can itself be null as in the second test.
		return device.getChannel(0).getParameterValue("UNREACH") == null ? null
				: device.getChannel(0).getParameterValue("UNREACH").getValue();
	}

	@Test
	public void silentDeviceIsMarkedUnreachAndReported() throws Exception {
		// One thermostat is a minute overdue, the other reported just now and must stay untouched.
		ShareableHMIPDevice silent = thermostat("3014F711A0001F5A49A4B1E1", "2A0001", WTH_TIMEOUT + 60000);
		ShareableHMIPDevice active = thermostat("3014F711A0001F5A49A4B1E2", "2A0002", 0);

		// the watchdog starts when the access point connects
		accessPoint.setConnected(true);

		// The silent device yields two notifications in this order: status data carrying UNREACH
		// true, then a separate UNREACH notification; each poll waits up to 10 seconds and a
		// missing one fails the test.
		DeviceChannelValuesNotificationDTO values = new DeviceChannelValuesNotificationDTO();
		values.init(notifications.poll(10, TimeUnit.SECONDS));
		assertEquals(BackendNotificationType.RECEIVED_STATUS_DATA, values.getNotificationType());
		assertEquals(silent.getID(), values.getDeviceId());
		assertEquals(Boolean.TRUE, values.getDeviceParameter("UNREACH"));
		DeviceNotificationDTO unreachNotification = new DeviceNotificationDTO();
		unreachNotification.init(notifications.poll(10, TimeUnit.SECONDS));
		assertEquals(BackendNotificationType.UNREACH, unreachNotification.getNotificationType());
		assertEquals(silent.getID(), unreachNotification.getDeviceId());

		// The flag is also set on the device itself, while the active device never got an UNREACH
		// value.
		assertEquals(Boolean.TRUE, unreach(silent));
		assertNull(unreach(active));
		// reported once only
		assertNull(notifications.poll(2500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void unknownUnreachValueDoesNotStopTheCheck() throws Exception {
		// Both thermostats are equally overdue; they differ only in the null UNREACH value given
		// to the first, which must not end the check before the second is handled.
		ShareableHMIPDevice unknown = thermostat("3014F711A0001F5A49A4B1E3", "2A0003", WTH_TIMEOUT + 60000);
		ShareableHMIPDevice silent = thermostat("3014F711A0001F5A49A4B1E4", "2A0004", WTH_TIMEOUT + 60000);
		// a status frame without a value leaves it unknown
		unknown.getChannel(0).setParameterValue("UNREACH", System.currentTimeMillis(), null);
		accessPoint.setConnected(true);

		// Calls the periodic handler directly with a timer ID of 0, so both results can be
		// asserted as soon as it returns, without waiting for the timer.
		new CyclicListenerPeriodicTimerHandler(vertx, accessPoint).handle(0L);

		assertEquals(Boolean.TRUE, unreach(unknown));
		assertEquals(Boolean.TRUE, unreach(silent));
	}

	@Test
	public void cyclicTimeoutFollowsTheCyclicInfoConfiguration() throws Exception {
		ShareableHMIPDevice device = thermostat("3014F711A0001F5A49A4B1E5", "2A0005", 0);
		// The defaults give (1+1)·(20+1)·(2+1)·184000 = 23,184,000 ms.
		assertEquals(WTH_TIMEOUT, device.getCyclicTimeoutInterval());

		// a changed value alone: the others come from the persisted configuration
		vertx.eventBus().<JsonObject> consumer("persistence.hmip", request -> {
			// Answers the command's load request: it checks the request asks for this device's
			// configuration, then replies with the defaults plus the new DIS value.
			PersistenceDeviceChannelCommandDTO command = new PersistenceDeviceChannelCommandDTO();
			command.init(request.body());
			assertEquals(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION, command.getCommandType());
			assertEquals(device.getID(), command.getDeviceId());
			request.reply(Devices.cyclicConfiguration(device).put("CYCLIC_INFO_MSG_DIS", 5));
		});
		// Given only CYCLIC_INFO_MSG_DIS, the command loads the rest over the event bus and
		// updates the interval later, so the loop polls every 20 ms for up to 10 seconds until the
		// interval leaves the default.
		new CyclicTimeoutUpdateCommand(vertx, device.getID(), 0, Collections.<String, Object> singletonMap("CYCLIC_INFO_MSG_DIS", 5))
				.executeCommand();
		long deadline = System.currentTimeMillis() + 10000;
		while (device.getCyclicTimeoutInterval() == WTH_TIMEOUT && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		// (5+1)·(20+1)·(2+1)·184000 = 69,552,000 ms; only the first factor changed.
		assertEquals((5 + 1) * (20 + 1) * (2 + 1) * 184000L, device.getCyclicTimeoutInterval());

		// switched off: no timeout
		new CyclicTimeoutUpdateCommand(vertx, device.getID(), 0, Devices.cyclicConfiguration(device).put("CYCLIC_INFO_MSG", 0).getMap())
				.executeCommand();
		// CYCLIC_INFO_MSG 0 gives an interval of 0, and with the full map passed the test expects
		// it without waiting.
		assertEquals(0, device.getCyclicTimeoutInterval());
	}
}
