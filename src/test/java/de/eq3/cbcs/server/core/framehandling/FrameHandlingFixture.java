/*
 * Abstract base for frame-handling tests. Before each test it starts Vert.x, fills the shared
 * device-type map from the catalogue and registers one access point. It also puts a consumer with
 * its own queue on each event-bus address the handlers write to, and it closes Vert.x after the
 * test. Tests add devices with addDevice, build frames with timeRequest or pass them through raw
 * and received, and read what the handlers sent with drain, filtering backend notifications with
 * only. The catalogue is loaded once and shared across tests; everything else is per test.
 */
package de.eq3.cbcs.server.core.framehandling;

import static org.junit.Assert.assertNotNull;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.DeviceTypeCatalogue;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.ApplicationFrameType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.TimeInfoFrame;
import de.eq3.cbcs.protocol.hmip.application.TimeMasterRequestData;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;

/**
 * Vert.x with the shared maps filled as the server fills them, one connected access point, and the messages the
 * handlers put on the event bus.
 */
public abstract class FrameHandlingFixture {

	static final String AP_ID = "3014F711A061A7D569A5B1C0";
	static final String AP_ADDRESS = "ABCDEF";
	static final int FIRMWARE = 0x010000;
	static final int PSM = 0x0106;
	static final int WTH = 0x0102;
	/**
	 * Event-bus addresses the fixture listens on; startServer gives each of them its own queue.
	 */
	static final String BACKEND = "backend.notification.hmip";
	static final String WORKER = "rf.out.hmip";
	static final String PERSISTENCE = "persistence.hmip";
	static final String COMMANDS = "backend.command.hmip";
	static final String KEY_SERVER = "keyserver.out.hmip";

	/**
	 * Loaded once under the class lock in startServer and kept across tests, while each test gets
	 * a new Vert.x.
	 */
	private static DeviceTypeCatalogue catalogue;

	/** @return a device's request for the current time, as the time master is asked */
	public static TimeInfoFrame timeRequest(String address, String accessPointAddress) throws Exception {
		// The header runs from the device address to the access point address, with frame type
		// TIME_INFO.
		TimeInfoFrame request = new TimeInfoFrame(new ApplicationHeader(ByteArrayUtils.getBytes(address),
				ByteArrayUtils.getBytes(accessPointAddress), true, false, ApplicationFrameType.TIME_INFO, (byte) 3));
		byte[] requestData = new TimeMasterRequestData((byte) 4, (byte) 5, (byte) 10, (byte) 0, (byte) 12, (byte) 8, (byte) 5,
				(byte) 3, (byte) 0, (byte) 8).getBytes();
		// The payload is one leading byte set to 1 followed by the encoded request data, so it is
		// one byte longer than that data.
		byte[] payload = new byte[1 + requestData.length];
		payload[0] = 1;
		System.arraycopy(requestData, 0, payload, 1, requestData.length);
		request.setPayload(payload);
		return request;
	}

	Vertx vertx;
	ShareableHMIPAccessPoint accessPoint;
	private final Map<String, BlockingQueue<JsonObject>> received = new ConcurrentHashMap<>();

	@Before
	public void startServer() throws Exception {
		ServiceProperties.init(new Properties());
		vertx = Vertx.vertx();
		// The static catalogue is checked and loaded under the class lock, so tests running in
		// parallel load it only once.
		synchronized (FrameHandlingFixture.class) {
			if (catalogue == null) {
				catalogue = DeviceTypeCatalogue.load(null);
			}
		}
		LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> types = vertx.sharedData().getLocalMap("devicemanagement.hmip.devicetypes");
		// Each new Vert.x starts with empty local maps, so the type lists are copied in for every
		// test.
		catalogue.getDeviceTypeLists(DeviceTypeMapKey::new).forEach(types::put);
		accessPoint = new ShareableHMIPAccessPoint(vertx, AP_ID);
		accessPoint.setAddress(AP_ADDRESS);
		vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints").put(AP_ID, accessPoint);
		// Each address gets its own queue in received, which drain reads; transaction.subsystem is
		// listened on without a constant.
		for (String address : new String[] { BACKEND, WORKER, PERSISTENCE, COMMANDS, KEY_SERVER, "transaction.subsystem" }) {
			BlockingQueue<JsonObject> queue = new LinkedBlockingQueue<>();
			received.put(address, queue);
			vertx.eventBus().<JsonObject> consumer(address, message -> queue.add(message.body()));
		}
	}

	@After
	public void stopServer() throws Exception {
		CompletableFuture<Void> closed = new CompletableFuture<>();
		vertx.close(result -> closed.complete(null));
		closed.get(10, TimeUnit.SECONDS);
	}

	/** @return the messages that reached the address so far and were not yet taken */
	List<JsonObject> drain(String address) throws InterruptedException {
		// Publishes a unique marker to the address and returns every message the queue yields
		// before it, dropping the marker itself. Each poll waits up to 5 seconds, and a missing
		// marker fails the test. The marker also reaches any other consumer on that address, and
		// an address not registered in startServer has no queue here.
		String marker = UUID.randomUUID().toString();
		vertx.eventBus().publish(address, new JsonObject().put("marker", marker));
		List<JsonObject> messages = new ArrayList<>();
		while (true) {
			JsonObject message = received.get(address).poll(5, TimeUnit.SECONDS);
			assertNotNull("marker lost on " + address, message);
			if (marker.equals(message.getString("marker"))) {
				return messages;
			}
			messages.add(message);
		}
	}

	/** @return the notifications of that type among the messages */
	static List<JsonObject> only(List<JsonObject> notifications, BackendNotificationType type) {
		List<JsonObject> messages = new ArrayList<>();
		for (JsonObject message : notifications) {
			// Compares the integer under notification.type with the type's value; a message
			// without that key yields null and is skipped.
			if (Integer.valueOf(type.getValue()).equals(message.getInteger("notification.type"))) {
				messages.add(message);
			}
		}
		return messages;
	}

	TransactionManager transactions() {
		return accessPoint.getTransactionManager();
	}

	LocalMap<String, Object> devices() {
		return vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
	}

	/** an included device of the catalogue, registered as at start-up */
	ShareableHMIPDevice addDevice(String sgtin, String address, int deviceTypeId) {
		// Uses the static catalogue, so this works only after startServer has loaded it; the
		// device is an included permanent listener handed to the access point with an empty
		// configuration.
		DeviceType type = catalogue.findDeviceType(1, deviceTypeId, FIRMWARE);
		ShareableHMIPDevice device = new ShareableHMIPDevice(sgtin, (HMIPDeviceDescription) type.getDeviceDescription(), address,
				FIRMWARE, 0, (byte) 0, ListenerMode.PERMANENT_LISTENER, type);
		device.setInclusionState(InclusionState.INCLUDED);
		devices().put(sgtin, device);
		accessPoint.addExistingDevice(device, new JsonObject());
		return device;
	}

	/** @return the frame as the radio module delivers it: secured frames with security number 42 and a MIC */
	public static byte[] raw(IHomeMaticIPFrame frame) throws Exception {
		byte[] raw = ByteArrayUtils.getUsedData(frame.getRawFrameData());
		// Frames without MAC security enabled are returned as encoded.
		if (frame.getHeader().getMacSecurityControl() != MacSecurityControl.MAC_SECURITY_ENABLED) {
			return raw;
		}
		// A secured frame gets 8 extra bytes after its first 9: bytes 9 to 16 are zero except byte
		// 12, set to 42, and the rest follows from byte 17; for example, 20 encoded bytes become
		// 28, with encoded bytes 9 to 19 at 17 to 27.
		byte[] secured = new byte[raw.length + 8];
		System.arraycopy(raw, 0, secured, 0, 9);
		secured[12] = 42;
		System.arraycopy(raw, 9, secured, 17, raw.length - 9);
		return secured;
	}

	static IHomeMaticIPFrame received(IHomeMaticIPFrame frame) throws Exception {
		// Round-trips the frame through raw and the frame factory, so a test hands the handlers a
		// frame parsed the way radio input is.
		return HomeMaticIPFrameFactory.parseFrameData(raw(frame));
	}
}
