/*
 * Drives the whole server through inclusion, exclusion, access point exchange and black listing,
 * using ServerFixture as the JUnit rule and a KeyServer on the gateway port the fixture chose.
 * Each test may first store JSON into the persistence folder, then calls start(), which boots the
 * server on that data. It then sends backend commands on the event bus, feeds radio frames in with
 * fixture.receive and reads the server's answers with nextSentHomeMaticIPFrame. Results are
 * checked through backend notifications, the Vert.x shared local maps and the persisted files.
 * Frames and notifications are consumed in order, so each assertion relies on the steps before it
 * having drained what came earlier.
 */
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
import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;
import de.eq3.cbcs.server.core.devicemanagement.ShareableAccessPointBlackListItem;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.server.core.vertx.handler.InclusionTimeoutHandler;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointBlackListCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointExchangeCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceExclusionCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceInclusionWithKeyCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import standin.keyserver.DeviceKeys;
import standin.keyserver.KeyServer;

/**
 * Install mode, inclusion through the key server, re-inclusion and exclusion of devices, the exchange of an access
 * point and its black list, from the start with the radio module and key server stand-ins.
 */
public class InclusionAndAccessPointExchangeTest {

	private static final String AP = ServerFixture.ACCESS_POINT_ID;
	private static final String OLD_AP = "3014F711A061A7D569A5B1C0";
	private static final String SGTIN = "3014F711A0001F5A49A4B1D1";
	private static final String OTHER = "3014F711A0001F5A49A4B2E2";
	private static final String THIRD = "3014F711A0001F5A49A4B3F3";
	private static final String KNOWN_ADDRESS = "1A2B3C";
	private static final int PSM = 0x0106;

	@Rule
	public ServerFixture fixture = new ServerFixture();

	private KeyServer keyServer;

	/**
	 * Device ids of DEVICE_INCLUSION_REQUESTED notifications, kept apart from the fixture's
	 * notification queue. A test can poll this to prove no request came, without consuming
	 * notifications the fixture's own waits still need.
	 */
	private final BlockingQueue<String> requested = new LinkedBlockingQueue<>();

	@Before
	public void startKeyServer() throws Exception {
		// The rule's before() has already run, because JUnit 4 rules wrap the @Before methods, so
		// the settings already hold the free port this KeyServer takes.
		keyServer = new KeyServer(Integer.parseInt(fixture.settings().getProperty("KeyServer.Gateway.Port")));
	}

	@After
	public void stopKeyServer() {
		keyServer.close();
	}

	private void start() throws Exception {
		fixture.start();
		// Registered only after the server has started, so it sees nothing the server notified
		// during startup; the fixture's own consumer is unaffected.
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
	private void storeDevice(String accessPoint, String state) throws Exception {
		// The access point is stored with the given network exchange state; tests pass
		// BACKUP_NEEDED or BACKUP_DONE.
		fixture.store("accesspoints/" + accessPoint, new JsonObject().put("accessPointId", accessPoint).put("address", "ABCDEF")
				.put("nwkExchangeState", state));
		// Stored as INCLUDED at KNOWN_ADDRESS with security counter 7. A later request from SGTIN
		// is therefore handled as a known device, which gets KNOWN_ADDRESS back instead of a
		// freshly allocated one.
		fixture.store("devices/" + SGTIN, new JsonObject().put("deviceId", SGTIN).put("deviceAddress", KNOWN_ADDRESS)
				.put("accessPointId", accessPoint)
				.put("listenerMode", 0).put("deviceType", PSM).put("deviceManufacturer", 1).put("firmwareVersion", 0x010000)
				.put("securityCounter", 7).put("inclusionState", InclusionState.INCLUDED.getValue()));
	}

	private JsonObject read(String name) throws Exception {
		// Throws DecodeException while the server is still writing the file; await handles that
		// through holds.
		return new JsonObject(new String(Files.readAllBytes(new File(fixture.persistenceDir(), name + ".json").toPath()),
				StandardCharsets.UTF_8));
	}

	/** stores the network key as the old access point's radio module gave it for the backup, with a right or wrong MIC */
	private void storeNetworkKey(byte[] networkKey, boolean authentic) throws Exception {
		// The old access point's radio key is derived from its id. The network key is encrypted
		// with it under a fixed 13-byte nonce, and the MIC is computed over the ciphertext, so a
		// wrong MIC is refused.
		byte[] key = DeviceKeys.key(ByteArrayUtils.getBytes(OLD_AP));
		byte[] nonce = ByteArrayUtils.getBytes("0102030405060708090A0B0C0D");
		byte[] encrypted = DeviceKeys.crypt(key, nonce, networkKey);
		fixture.store("networkkeys/" + OLD_AP, new AccessPointNetworkKeyExchangeDTO(new EncryptedNetworkKey(encrypted,
				authentic ? DeviceKeys.mic(key, encrypted) : new byte[4], new byte[4], new byte[13], nonce, new byte[16])).toJson());
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Up to 100 tries 50 ms apart, about 5 s in total. The final assertTrue calls the
		// condition directly, so a DecodeException on that last check fails the test instead of
		// being treated as false.
		for (int i = 0; i < 100 && !holds(condition); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

	/** a file the persistence verticle is just writing can't be read yet */
	private static boolean holds(Callable<Boolean> condition) throws Exception {
		try {
			return condition.call();
		} catch (DecodeException e) {
			return false;
		}
	}

	private void awaitStored(boolean stored) throws Exception {
		File file = new File(fixture.persistenceDir(), "devices/" + SGTIN + ".json");
		// With stored=false this waits until the server has deleted the device file.
		await(() -> file.isFile() == stored);
	}

	private void awaitBlackListed(boolean listed) throws Exception {
		File file = new File(fixture.persistenceDir(), "blacklist/blacklist.json");
		// Both cases require the file to exist: a removal is seen as the file no longer holding
		// the key, not as the file disappearing.
		await(() -> file.isFile() && read("blacklist/blacklist").containsKey(AP) == listed);
	}

	/** @return the inclusion request of a plug, authenticated with its key unless a wrong MIC is asked for */
	public static DeviceInclusionRequestFrame request(String sgtin, boolean authentic) {
		// Sent from the temporary address FEDCBA; the accept frame answers with the address the
		// server assigns.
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
		// The MIC is computed with the key derived from the SGTIN over id and nonce. The false
		// case puts a 4-byte array of zeros in its place, which the tests expect to be rejected.
		request.setMicJD(authentic ? DeviceKeys.mic(DeviceKeys.key(id), id, nonce) : new byte[4]);
		request.setJoiningDeviceOTK(ByteArrayUtils.getBytes("1112131415161718"));
		return request;
	}

	/** The accept frame is confirmed by the device, the routers learn its route, its first secured frame follows. */
	public static void confirm(ServerFixture fixture, String address) throws Exception {
		NetworkManagementHeader confirmation = new NetworkManagementHeader(ByteArrayUtils.getBytes(address),
				ByteArrayUtils.getBytes(ServerFixture.ACCESS_POINT_ADDRESS));
		confirmation.setFrameType(NetworkManagementFrameType.DEVICE_INCLUSION_CONFIRMATION);
		fixture.receive(new DeviceInclusionConfirmationFrame(confirmation));
		// This route response has to be consumed here, or the caller's next
		// nextSentHomeMaticIPFrame would get it instead of the frame it expects.
		assertEquals(HomeMaticIPFrameType.HMIP_RM_ROUTE_RESPONSE, fixture.nextSentHomeMaticIPFrame().getFrameType());
		// The first application frame from the new address follows the confirmation; after it the
		// server reports the device as included.
		fixture.receive(new StatusFrame(new ApplicationHeader(ByteArrayUtils.getBytes(address),
				ByteArrayUtils.getBytes(ServerFixture.ACCESS_POINT_ADDRESS), false, false, ApplicationFrameType.STATUS, (byte) 1)));
	}

	private ShareableHMIPAccessPoint accessPoint() {
		return fixture.vertx().sharedData().<String, ShareableHMIPAccessPoint> getLocalMap("devicemanagement.hmip.accesspoints").get(AP);
	}

	private String notifiedDevice(BackendNotificationType type) throws Exception {
		// Notifications of other types queued before the match are dropped.
		return fixture.notification(type).getString("device.id");
	}

	@Test
	public void installModeForOneDeviceAndForOneWithItsKeyEndsWhenStoppedOrWhenTheTimeRunsOut() throws Exception {
		start();
		// Starts install mode for OTHER alone. Stopping it right away leaves the server outside
		// install mode for the next request.
		command(new DeviceCommandDTO(AP, OTHER, "backend", 1, BackendCommandType.INCLUSION_ONE).toJson());
		fixture.notification(BackendNotificationType.ACCESS_POINT_INCLUSION_MODE_ACTIVE);
		command(new AccessPointCommandDTO(AP, "backend", 2, BackendCommandType.INCLUSION_STOP).toJson());
		fixture.notification(BackendNotificationType.ACCESS_POINT_INCLUSION_MODE_INACTIVE);
		// outside install mode
		fixture.receive(request(SGTIN, true));
		// One second with no request shows that frames outside install mode are ignored.
		assertNull(requested.poll(1, TimeUnit.SECONDS));

		byte[] localKey = ByteArrayUtils.getBytes("00112233445566778899AABBCCDDEEFF");
		command(new DeviceInclusionWithKeyCommandDTO(AP, SGTIN, "backend", 3, BackendCommandType.INCLUSION_ONE_WITH_KEY, localKey)
				.toJson());
		fixture.notification(BackendNotificationType.ACCESS_POINT_INCLUSION_MODE_ACTIVE);
		// OTHER is sent first, so if it were accepted its id would come out of the queue ahead of
		// SGTIN.
		fixture.receive(request(OTHER, true));
		fixture.receive(request(SGTIN, true));
		// the other device is not on the white list
		assertEquals(SGTIN, requested.poll(10, TimeUnit.SECONDS));
		DeviceInclusionAcceptFrame accept = (DeviceInclusionAcceptFrame) fixture.nextSentHomeMaticIPFrame();
		assertEquals(InclusionKeyMode.VIA_DEVICE_LOCAL_KEY, accept.getUsedInclusionMode());

		ShareableHMIPAccessPoint accessPoint = accessPoint();
		long timeLeft = accessPoint.getInclusionTimeoutTimestamp() - System.currentTimeMillis();
		// The inclusion timeout was set when install mode started. A value over 20 s but no more
		// than 30 s allows for the time the test has taken since then.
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
		// No device is stored in this test, so the server hands out 000001.
		assertArrayEquals(ByteArrayUtils.getBytes("000001"), accept.getNewDeviceAddress());
		assertEquals(InclusionKeyMode.VIA_DEVICE_MASTER_KEY, accept.getUsedInclusionMode());
		// the network key, encrypted by the key server for this device
		byte[] deviceKey = DeviceKeys.key(ByteArrayUtils.getBytes(SGTIN));
		// The MIC over the encrypted network key only matches when it was computed with this
		// device's key, which proves the key server encrypted it for SGTIN.
		assertArrayEquals(DeviceKeys.mic(deviceKey, accept.getEncryptedNetworkKey()), accept.getNetworkKeyMIC());
		confirm(fixture, "000001");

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
		// With the device stored, the rejection also removes the known device, from the file store
		// and from the shared device map.
		storeDevice(AP, "BACKUP_NEEDED");
		start();
		command(new AccessPointCommandDTO(AP, "backend", 2, BackendCommandType.INCLUSION_ALL).toJson());
		fixture.notification(BackendNotificationType.ACCESS_POINT_INCLUSION_MODE_ACTIVE);

		fixture.receive(request(SGTIN, false));
		assertEquals(SGTIN, notifiedDevice(BackendNotificationType.DEVICE_INCLUSION_REJECTED));
		awaitStored(false);
		assertNull(fixture.vertx().sharedData().getLocalMap("devicemanagement.hmip.devices").get(SGTIN));

		// With nothing listening on the gateway port the call fails, and the request is rejected.
		keyServer.close();
		fixture.receive(request(OTHER, true));
		assertEquals(OTHER, notifiedDevice(BackendNotificationType.DEVICE_INCLUSION_REJECTED));

		// an error page instead of the key server's answer
		CompletableFuture<Object> listening = new CompletableFuture<>();
		fixture.vertx().createHttpServer().requestHandler(request -> request.response().setStatusCode(502).end("Bad Gateway"))
				.listen(Integer.parseInt(fixture.settings().getProperty("KeyServer.Gateway.Port")), "127.0.0.1", listening::complete);
		listening.get(10, TimeUnit.SECONDS);
		fixture.receive(request(THIRD, true));
		assertEquals(THIRD, notifiedDevice(BackendNotificationType.DEVICE_INCLUSION_REJECTED));
	}

	@Test
	public void knownDeviceAskingAgainIsReincludedAndExcludeRemovesItOverTheRadioAndFromTheStore() throws Exception {
		storeDevice(AP, "BACKUP_NEEDED");
		start();
		command(new AccessPointCommandDTO(AP, "backend", 1, BackendCommandType.INCLUSION_ALL).toJson());
		fixture.notification(BackendNotificationType.ACCESS_POINT_INCLUSION_MODE_ACTIVE);
		fixture.receive(request(SGTIN, true));
		DeviceInclusionAcceptFrame accept = (DeviceInclusionAcceptFrame) fixture.nextSentHomeMaticIPFrame();
		// The known device gets its stored address back.
		assertArrayEquals(ByteArrayUtils.getBytes(KNOWN_ADDRESS), accept.getNewDeviceAddress());
		confirm(fixture, KNOWN_ADDRESS);
		AccessPointDevicesNotificationDTO reincluded = new AccessPointDevicesNotificationDTO();
		reincluded.init(fixture.notification(BackendNotificationType.DEVICE_REINCLUDED));
		assertEquals(SGTIN, reincluded.getDeviceDTOs().iterator().next().getDeviceId());

		command(new DeviceExclusionCommandDTO(AP, SGTIN, "backend", 2, BackendCommandType.DEVICE_EXCLUDE, true).toJson());
		IHomeMaticIPFrame exclude;
		// Skips any other frames the server sends first. Each call waits up to 10 s and fails if
		// no frame comes.
		do {
			exclude = fixture.nextSentHomeMaticIPFrame();
		} while (exclude.getFrameType() != HomeMaticIPFrameType.HMIP_NM_DEVICE_EXCLUDE_REQUEST);
		assertEquals(KNOWN_ADDRESS, ByteArrayUtils.getHexString(exclude.getHeader().getDestination()));
		// The device's ready answer makes the server conclude the exclusion and notify
		// DEVICE_EXCLUDED.
		fixture.receive(new DeviceExclusionReadyFrame(ByteArrayUtils.getBytes(KNOWN_ADDRESS),
				ByteArrayUtils.getBytes(ServerFixture.ACCESS_POINT_ADDRESS), MacSecurityControl.MAC_SECURITY_ENABLED));
		assertEquals(HomeMaticIPFrameType.HMIP_NM_DEVICE_EXCLUDE_CONCLUDE, fixture.nextSentHomeMaticIPFrame().getFrameType());
		assertEquals(SGTIN, notifiedDevice(BackendNotificationType.DEVICE_EXCLUDED));
		awaitStored(false);
		assertFalse(fixture.vertx().sharedData().getLocalMap("devicemanagement.hmip.devices").containsKey(SGTIN));
	}

	@Test
	public void accessPointExchangeMovesTheDevicesThroughTheKeyServerOrIsRejected() throws Exception {
		// The device and its state belong to the old access point; the fixture's access point
		// connects as the new one.
		storeDevice(OLD_AP, "BACKUP_DONE");
		byte[] networkKey = ByteArrayUtils.getBytes("A0A1A2A3A4A5A6A7A8A9AAABACADAEAF");
		start();
		// the new access point's radio module has backed its network key up at the connect
		assertEquals("BACKUP_DONE", accessPoint().getNwkExchangeState().name());
		assertTrue(new File(fixture.persistenceDir(), "networkkeys/" + AP + ".json").isFile());
		// The same command is sent three times: with no stored key, with a wrong MIC, then with a
		// right one.
		JsonObject exchange = new AccessPointExchangeCommandDTO(OLD_AP, "backend", 1, BackendCommandType.ACCESSPOINT_EXCHANGE_INIT, AP)
				.toJson();
		// no network key of the old access point stored, then one the key server refuses
		command(exchange);
		fixture.notification(BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED);
		storeNetworkKey(networkKey, false);
		command(exchange);
		fixture.notification(BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED);

		storeNetworkKey(networkKey, true);
		command(exchange);
		fixture.notification(BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_SUCCESSFULL);
		// On success the device file points to the new access point, the old access point's file
		// is gone and the new one waits for a restore.
		assertEquals(AP, read("devices/" + SGTIN).getString("accessPointId"));
		assertFalse(new File(fixture.persistenceDir(), "accesspoints/" + OLD_AP + ".json").exists());
		assertEquals("RESTORE_NEEDED", read("accesspoints/" + AP).getString("nwkExchangeState"));
		// the network key, encrypted by the key server for the new access point's radio module
		AccessPointNetworkKeyExchangeDTO restore = new AccessPointNetworkKeyExchangeDTO();
		restore.init(read("networkkeys/" + AP));
		// The key derived from the new access point's id, with the stored nonce, recovers the
		// original network key; crypt is used both to encrypt and to decrypt here.
		assertArrayEquals(networkKey, DeviceKeys.crypt(DeviceKeys.key(ByteArrayUtils.getBytes(AP)),
				restore.getEncryptedNetworkKey().getNonceNwk2(), restore.getEncryptedNetworkKey().getEncNwk2()));
		// both access points are off the black list again
		await(() -> fixture.vertx().sharedData().getLocalMap("server.hmip.core.access.point.blacklist").isEmpty());
		// at the next connect the network key goes back to the radio module, which includes devices with it
		fixture.restart();
		assertEquals("BACKUP_DONE", accessPoint().getNwkExchangeState().name());
		command(new AccessPointCommandDTO(AP, "backend", 2, BackendCommandType.INCLUSION_ALL).toJson());
		fixture.notification(BackendNotificationType.ACCESS_POINT_INCLUSION_MODE_ACTIVE);
		fixture.receive(request(OTHER, true));
		DeviceInclusionAcceptFrame accept = (DeviceInclusionAcceptFrame) fixture.nextSentHomeMaticIPFrame();
		// OTHER's accept frame carries the exchanged network key encrypted for OTHER, so the radio
		// module now includes devices with that key.
		assertArrayEquals(networkKey, DeviceKeys.crypt(DeviceKeys.key(ByteArrayUtils.getBytes(OTHER)), accept.getNonceKS(),
				accept.getEncryptedNetworkKey()));
	}

	@Test
	public void accessPointExchangeWhoseDevicesCannotBeStoredIsRejected() throws Exception {
		storeDevice(OLD_AP, "BACKUP_DONE");
		storeNetworkKey(ByteArrayUtils.getBytes("A0A1A2A3A4A5A6A7A8A9AAABACADAEAF"), true);
		start();
		File device = new File(fixture.persistenceDir(), "devices/" + SGTIN + ".json");
		// Replacing the device file with a directory makes writing it fail; both steps must
		// succeed for the setup to hold.
		assertTrue(device.delete() && device.mkdir());
		command(new AccessPointExchangeCommandDTO(OLD_AP, "backend", 1, BackendCommandType.ACCESSPOINT_EXCHANGE_INIT, AP).toJson());
		fixture.notification(BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED);
	}

	@Test
	public void blackListedAccessPointIsDisconnectedAndListedUntilRemoved() throws Exception {
		start();
		command(new AccessPointBlackListCommandDTO(AP, "backend", 1, BackendCommandType.ACCESSPOINT_BLACKLIST_ADD, "moved").toJson());
		fixture.notification(BackendNotificationType.ACCESS_POINT_DISCONNECTED);
		awaitBlackListed(true);
		// After a restart the access point stays disconnected, because the persisted black list is
		// loaded again.
		fixture.restart();
		assertFalse(accessPoint().isConnected());
		assertEquals("moved", fixture.vertx().sharedData().<String, ShareableAccessPointBlackListItem> getLocalMap(
				"server.hmip.core.access.point.blacklist").get(AP).getReasonData());

		command(new AccessPointCommandDTO(AP, "backend", 2, BackendCommandType.ACCESSPOINT_BLACKLIST_REMOVE).toJson());
		fixture.notification(BackendNotificationType.RESPONSE_ACK);
		// The shared map entry is already gone once the ACK arrives; the file is updated later,
		// hence the wait that follows.
		assertNull(fixture.vertx().sharedData().getLocalMap("server.hmip.core.access.point.blacklist").get(AP));
		awaitBlackListed(false);

		// the black list can't be stored
		File blackList = new File(fixture.persistenceDir(), "blacklist/blacklist.json");
		// Same directory trick: the black list can't be written, so the add is answered with a
		// NAK.
		assertTrue(blackList.delete() && blackList.mkdir());
		command(new AccessPointBlackListCommandDTO(AP, "backend", 3, BackendCommandType.ACCESSPOINT_BLACKLIST_ADD, "moved").toJson());
		fixture.notification(BackendNotificationType.RESPONSE_NAK);
	}
}
