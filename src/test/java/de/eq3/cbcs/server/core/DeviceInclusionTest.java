package de.eq3.cbcs.server.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.ApplicationFrameType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationFrame;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceExclusionReadyFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionAcceptFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionConfirmationFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionRequestFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.protocol.hmip.networkmanagement.NetworkManagementFrameType;
import de.eq3.cbcs.protocol.hmip.networkmanagement.NetworkManagementHeader;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.handler.InclusionTimeoutHandler;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceExclusionCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceInclusionWithKeyCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import standin.keyserver.DeviceKeys;
import standin.keyserver.KeyServer;

/**
 * Install mode, inclusion through the key server, re-inclusion and exclusion of devices from the start, with the
 * radio module and key server stand-ins.
 */
public class DeviceInclusionTest {

	private static final String AP = ServerFixture.ACCESS_POINT_ID;
	private static final String SGTIN = "3014F711A0001F5A49A4B1D1";
	private static final String OTHER = "3014F711A0001F5A49A4B2E2";
	private static final String KNOWN_ADDRESS = "1A2B3C";
	private static final int PSM = 0x0106;

	@Rule
	public ServerFixture fixture = new ServerFixture();

	private KeyServer keyServer;

	private final BlockingQueue<String> requested = new LinkedBlockingQueue<>();

	@Before
	public void startKeyServer() throws Exception {
		keyServer = new KeyServer(Integer.parseInt(fixture.settings().getProperty("KeyServer.Gateway.Port")));
	}

	@After
	public void stopKeyServer() {
		keyServer.close();
	}

	private void start() throws Exception {
		fixture.start();
		fixture.vertx().eventBus().<JsonObject> consumer("backend.notification.hmip", message -> {
			if (message.body().getInteger("notification.type") == BackendNotificationType.DEVICE_INCLUSION_REQUESTED.getValue()) {
				requested.add(message.body().getString("device.id"));
			}
		});
	}

	private void command(JsonObject command) {
		fixture.vertx().eventBus().send("backend.command.hmip", command);
	}

	/** stores the access point and a plug of it, included, as the server writes them */
	private void storeDevice() throws Exception {
		write("accesspoints/" + AP, new JsonObject().put("accessPointId", AP).put("address", ServerFixture.ACCESS_POINT_ADDRESS));
		write("devices/" + SGTIN, new JsonObject().put("deviceId", SGTIN).put("deviceAddress", KNOWN_ADDRESS).put("accessPointId", AP)
				.put("listenerMode", 0).put("deviceType", PSM).put("deviceManufacturer", 1).put("firmwareVersion", 0x010000)
				.put("securityCounter", 7).put("inclusionState", InclusionState.INCLUDED.getValue()));
	}

	private void write(String name, JsonObject json) throws Exception {
		File file = new File(fixture.persistenceDir(), name + ".json");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), json.encode().getBytes(StandardCharsets.UTF_8));
	}

	private void awaitStored(boolean stored) throws Exception {
		File file = new File(fixture.persistenceDir(), "devices/" + SGTIN + ".json");
		for (int i = 0; i < 100 && file.isFile() != stored; i++) {
			Thread.sleep(50);
		}
		assertEquals(stored, file.isFile());
	}

	/** @return the inclusion request of a plug, authenticated with its key unless a wrong MIC is asked for */
	private static DeviceInclusionRequestFrame request(String sgtin, boolean authentic) {
		DeviceInclusionRequestFrame request = new DeviceInclusionRequestFrame(ByteArrayUtils.getBytes("FEDCBA"));
		byte[] id = ByteArrayUtils.getBytes(sgtin);
		byte[] nonce = ByteArrayUtils.getBytes("01020304");
		request.setSGTIN(id);
		request.setManufacturerCode(1);
		request.setManufacturerDeviceType(PSM);
		request.setManufacturerFirmwareVersion(0x010000);
		request.setListenerMode(ListenerMode.PERMANENT_LISTENER);
		request.setDevicaMasterKeyInclusionAccepted(true);
		request.setNonce(nonce);
		request.setMicJD(authentic ? DeviceKeys.mic(DeviceKeys.key(id), id, nonce) : new byte[4]);
		request.setJoiningDeviceOTK(ByteArrayUtils.getBytes("1112131415161718"));
		return request;
	}

	/** The accept frame is confirmed by the device, the routers learn its route, its first secured frame follows. */
	private void confirm(String address) throws Exception {
		NetworkManagementHeader confirmation = new NetworkManagementHeader(ByteArrayUtils.getBytes(address),
				ByteArrayUtils.getBytes(ServerFixture.ACCESS_POINT_ADDRESS));
		confirmation.setFrameType(NetworkManagementFrameType.DEVICE_INCLUSION_CONFIRMATION);
		fixture.receive(new DeviceInclusionConfirmationFrame(confirmation));
		assertEquals(HomeMaticIPFrameType.HMIP_RM_ROUTE_RESPONSE, fixture.nextSentHomeMaticIPFrame().getFrameType());
		fixture.receive(new StatusFrame(new ApplicationHeader(ByteArrayUtils.getBytes(address),
				ByteArrayUtils.getBytes(ServerFixture.ACCESS_POINT_ADDRESS), false, false, ApplicationFrameType.STATUS, (byte) 1)));
	}

	private String notifiedDevice(BackendNotificationType type) throws Exception {
		return fixture.notification(type).getString("device.id");
	}

	@Test
	public void installModeForOneDeviceAndForOneWithItsKeyEndsWhenStoppedOrWhenTheTimeRunsOut() throws Exception {
		start();
		command(new DeviceCommandDTO(AP, OTHER, "backend", 1, BackendCommandType.INCLUSION_ONE).toJson());
		fixture.notification(BackendNotificationType.ACCESS_POINT_INCLUSION_MODE_ACTIVE);
		command(new AccessPointCommandDTO(AP, "backend", 2, BackendCommandType.INCLUSION_STOP).toJson());
		fixture.notification(BackendNotificationType.ACCESS_POINT_INCLUSION_MODE_INACTIVE);
		// outside install mode
		fixture.receive(request(SGTIN, true));
		assertNull(requested.poll(1, TimeUnit.SECONDS));

		byte[] localKey = ByteArrayUtils.getBytes("00112233445566778899AABBCCDDEEFF");
		command(new DeviceInclusionWithKeyCommandDTO(AP, SGTIN, "backend", 3, BackendCommandType.INCLUSION_ONE_WITH_KEY, localKey)
				.toJson());
		fixture.notification(BackendNotificationType.ACCESS_POINT_INCLUSION_MODE_ACTIVE);
		fixture.receive(request(OTHER, true));
		fixture.receive(request(SGTIN, true));
		// the other device is not on the white list
		assertEquals(SGTIN, requested.poll(10, TimeUnit.SECONDS));
		DeviceInclusionAcceptFrame accept = (DeviceInclusionAcceptFrame) fixture.nextSentHomeMaticIPFrame();
		assertEquals(InclusionKeyMode.VIA_DEVICE_LOCAL_KEY, accept.getUsedInclusionMode());

		ShareableHMIPAccessPoint accessPoint = fixture.vertx().sharedData()
				.<String, ShareableHMIPAccessPoint> getLocalMap("devicemanagement.hmip.accesspoints").get(AP);
		long timeLeft = accessPoint.getInclusionTimeoutTimestamp() - System.currentTimeMillis();
		assertTrue(timeLeft > 20000 && timeLeft <= 30000);
		// the time runs out
		long timer = accessPoint.getInclusionTimerID();
		fixture.vertx().cancelTimer(timer);
		fixture.vertx().runOnContext(v -> new InclusionTimeoutHandler(accessPoint, fixture.vertx()).handle(timer));
		fixture.notification(BackendNotificationType.ACCESS_POINT_INCLUSION_MODE_INACTIVE);
	}

	@Test
	public void deviceOfAShippedTypeIsIncludedThroughTheKeyServerStoredAndGetsItsDefaultConfiguration() throws Exception {
		start();
		command(new AccessPointCommandDTO(AP, "backend", 1, BackendCommandType.INCLUSION_ALL).toJson());
		fixture.notification(BackendNotificationType.ACCESS_POINT_INCLUSION_MODE_ACTIVE);

		fixture.receive(request(SGTIN, true));
		assertEquals(SGTIN, notifiedDevice(BackendNotificationType.DEVICE_INCLUSION_REQUESTED));
		DeviceInclusionAcceptFrame accept = (DeviceInclusionAcceptFrame) fixture.nextSentHomeMaticIPFrame();
		assertArrayEquals(ByteArrayUtils.getBytes("000001"), accept.getNewDeviceAddress());
		assertEquals(InclusionKeyMode.VIA_DEVICE_MASTER_KEY, accept.getUsedInclusionMode());
		// the network key, encrypted by the key server for this device
		byte[] deviceKey = DeviceKeys.key(ByteArrayUtils.getBytes(SGTIN));
		assertArrayEquals(DeviceKeys.mic(deviceKey, accept.getEncryptedNetworkKey()), accept.getNetworkKeyMIC());
		confirm("000001");

		AccessPointDevicesNotificationDTO included = new AccessPointDevicesNotificationDTO();
		included.init(fixture.notification(BackendNotificationType.DEVICE_INCLUDED));
		assertEquals(SGTIN, included.getDeviceDTOs().iterator().next().getDeviceId());
		awaitStored(true);
		// the plug's default configuration: event delay on channel 2
		IHomeMaticIPFrame configuration = fixture.nextSentHomeMaticIPFrame();
		assertEquals("000001", ByteArrayUtils.getHexString(configuration.getHeader().getIpDestination()));
		assertEquals(2, ((ConfigurationFrame) configuration).getChannelNumber());
	}

	@Test
	public void deviceTheKeyServerRejectsOrDoesNotAnswerForIsRejectedAndExcludedIfKnown() throws Exception {
		storeDevice();
		start();
		// the radio module knows the stored device as before the start
		command(new AccessPointCommandDTO(AP, "backend", 1, BackendCommandType.COPROCESSOR_READD_LINKPARTNER).toJson());
		command(new AccessPointCommandDTO(AP, "backend", 2, BackendCommandType.INCLUSION_ALL).toJson());
		fixture.notification(BackendNotificationType.ACCESS_POINT_INCLUSION_MODE_ACTIVE);

		fixture.receive(request(SGTIN, false));
		assertEquals(SGTIN, notifiedDevice(BackendNotificationType.DEVICE_INCLUSION_REJECTED));
		awaitStored(false);
		assertNull(fixture.vertx().sharedData().getLocalMap("devicemanagement.hmip.devices").get(SGTIN));

		keyServer.close();
		fixture.receive(request(OTHER, true));
		assertEquals(OTHER, notifiedDevice(BackendNotificationType.DEVICE_INCLUSION_REJECTED));
	}

	@Test
	public void knownDeviceAskingAgainIsReincludedAndExcludeRemovesItOverTheRadioAndFromTheStore() throws Exception {
		storeDevice();
		start();
		command(new AccessPointCommandDTO(AP, "backend", 1, BackendCommandType.INCLUSION_ALL).toJson());
		fixture.notification(BackendNotificationType.ACCESS_POINT_INCLUSION_MODE_ACTIVE);
		fixture.receive(request(SGTIN, true));
		DeviceInclusionAcceptFrame accept = (DeviceInclusionAcceptFrame) fixture.nextSentHomeMaticIPFrame();
		assertArrayEquals(ByteArrayUtils.getBytes(KNOWN_ADDRESS), accept.getNewDeviceAddress());
		confirm(KNOWN_ADDRESS);
		AccessPointDevicesNotificationDTO reincluded = new AccessPointDevicesNotificationDTO();
		reincluded.init(fixture.notification(BackendNotificationType.DEVICE_REINCLUDED));
		assertEquals(SGTIN, reincluded.getDeviceDTOs().iterator().next().getDeviceId());

		command(new DeviceExclusionCommandDTO(AP, SGTIN, "backend", 2, BackendCommandType.DEVICE_EXCLUDE, true).toJson());
		IHomeMaticIPFrame exclude;
		do {
			exclude = fixture.nextSentHomeMaticIPFrame();
		} while (exclude.getFrameType() != HomeMaticIPFrameType.HMIP_NM_DEVICE_EXCLUDE_REQUEST);
		assertEquals(KNOWN_ADDRESS, ByteArrayUtils.getHexString(exclude.getHeader().getDestination()));
		fixture.receive(new DeviceExclusionReadyFrame(ByteArrayUtils.getBytes(KNOWN_ADDRESS),
				ByteArrayUtils.getBytes(ServerFixture.ACCESS_POINT_ADDRESS), MacSecurityControl.MAC_SECURITY_ENABLED));
		assertEquals(HomeMaticIPFrameType.HMIP_NM_DEVICE_EXCLUDE_CONCLUDE, fixture.nextSentHomeMaticIPFrame().getFrameType());
		assertEquals(SGTIN, notifiedDevice(BackendNotificationType.DEVICE_EXCLUDED));
		awaitStored(false);
		assertFalse(fixture.vertx().sharedData().getLocalMap("devicemanagement.hmip.devices").containsKey(SGTIN));
	}
}
