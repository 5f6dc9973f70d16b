/*
 * Opens the radio module on a worker thread and asks it, one command after another, for its
 * identify, SGTIN, default IP, adapter MIC and version; the access point is then registered on the
 * event loop. Every command is sent through adapter.connect, and its answer arrives on the
 * adapter's response listener. While the access point id is in the connecting set, those answers
 * are queued in probeAnswers and taken in order by answer(); otherwise they go to the regular
 * response listener. The network key is backed up or restored through the persistence verticle
 * before registration, and the per-id listener maps let disconnect and stop undo it.
 */
package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.devicemanagement.VersionInformation;
import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapter;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HmIPAdapterMic;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.CommunicationData;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointNetworkKeyExchangeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.keyserver.AccessPointExchangeMetaData;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.FirmwareVersion;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Connects the access point: opens the radio module named by <code>Adapter.CommDevice</code>, reads its identify, SGTIN
 * (the access point id) and default IP (its address), puts or reuses the {@link ShareableHMIPAccessPoint} and registers
 * the adapter listeners. An access point on the black list is not connected. At the connect the network key of the
 * module is backed up (read encrypted and saved) if the access point needs it, or written back to the module after an
 * access point exchange. On <code>access.point.connection.terminate</code> the access point is disconnected again.
 * The module's version becomes the access point's version information.
 */
public class AccessPointConnection extends AbstractVerticle {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(AccessPointConnection.class);

	/** access point id under which the module is asked who it is */
	private static final String PROBE = "probe";

	/**
	 * Milliseconds that answer() waits for each module answer and persist() waits for each
	 * persistence reply, so any single step may take up to ten seconds before the connect fails.
	 */
	private static final long ANSWER_TIMEOUT = 10000L;

	/**
	 * Set on the worker thread in start; closed there again if any step fails, otherwise closed in
	 * stop.
	 */
	private HMIPTRXCommAdapter adapter;

	private HMIPAdapterResponseListener responseListener;

	/**
	 * The queue is first in, first out, so each command must be followed by exactly one answer()
	 * before the next command is sent, or an answer would be taken as the reply to the wrong
	 * command.
	 */
	private final BlockingQueue<HMIPTRXCommAdapterResponse> probeAnswers = new LinkedBlockingQueue<>();

	/** ids of the access points whose answers go to {@link #probeAnswers} */
	private final Set<String> connecting = ConcurrentHashMap.newKeySet();

	/**
	 * Keeps the instance registered in connect so that disconnect removes that same listener.
	 */
	private final Map<String, HMIPAdapterFrameReceivedListener> frameListeners = new ConcurrentHashMap<>();

	/**
	 * An entry is added by connect and removed by disconnect, so disconnect and stop read it as
	 * the sign that an access point is connected.
	 */
	private final Map<String, HMIPAdapterDutyCycleEventListener> dutyCycleListeners = new ConcurrentHashMap<>();

	/**
	 * @return the adapter of the radio module, null before the start
	 */
	public HMIPTRXCommAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void start(final Future<Void> startFuture) {
		// Created before the adapter is opened because the response listener below forwards to it.
		responseListener = new HMIPAdapterResponseListener(vertx);
		// The SGTIN is only known after the probe answers, so the probe id must already route its
		// answers to probeAnswers.
		connecting.add(PROBE);
		// Runs on the event loop; the id comes from accesspoint.id, and an id that is not
		// connected is only logged by disconnect.
		vertx.eventBus().<JsonObject> consumer("access.point.connection.terminate",
				message -> disconnect(message.body().getString("accesspoint.id")));
		// The module calls block, so the sequence runs off the event loop and returns sgtin,
		// address, key flag and version as a String array; a null result means nothing is to be
		// connected.
		vertx.<String[]> executeBlocking(future -> {
			try {
				adapter = HMIPTRXCommAdapter.open();
				// Answers for ids still in connecting feed the connect sequence; answers for any
				// other id go to the regular listener.
				adapter.addResponseListener(response -> {
					if (connecting.contains(response.getAccessPointId())) {
						probeAnswers.add(response);
					} else {
						responseListener.responseReceived(response);
					}
				});
				adapter.addIdentifyListener(responseListener);
				adapter.addOtauResponseListener(new HMIPAdapterOtauResponseListener(vertx.eventBus()));
				// The module is first addressed under the probe id because the real access point
				// id is learned only from the SGTIN answer.
				final CommunicationData probe = adapter.connect(PROBE);
				adapter.getCommonSubsystem().getIdentify(probe);
				final String identify = (String) answer();
				adapter.getCommonSubsystem().getSGTIN(probe);
				// The SGTIN arrives as raw bytes and becomes the hex string used as the access
				// point id in every shared map.
				final String sgtin = ByteArrayUtils.getHexString((byte[]) answer());
				adapter.disconnect(PROBE);
				if (vertx.sharedData().getLocalMap("server.hmip.core.access.point.blacklist").get(sgtin) != null) {
					logger.warn("AP {}: on the black list, not connected", sgtin);
					// A black-listed SGTIN still completes the future, so the verticle starts
					// normally but connects no access point.
					future.complete(null);
					return;
				}
				// the first command of the access point itself makes it known to the module
				connecting.add(sgtin);
				// Because the SGTIN was just added to connecting, answers to commands under it
				// also go to answer().
				adapter.getHMIPStack().getDefaultIP(adapter.connect(sgtin));
				// The default IP is formatted as six uppercase hex digits, for example 0x1A2B
				// gives "001A2B".
				final String address = String.format("%06X", answer());
				// nonce and MIC with which the key server encrypts for this access point the network key of one it replaces
				adapter.getHMIPStack().getAdapterMic(adapter.connect(sgtin));
				// If the module returns a different answer type, the cast fails and the catch
				// below ends the start.
				final HmIPAdapterMic mic = (HmIPAdapterMic) answer();
				// The nonce and MIC are kept per SGTIN in a shared local map so that they are
				// available outside this verticle.
				vertx.sharedData().getLocalMap("server.hmip.core.access.point.exchange.metadata").put(sgtin,
						new AccessPointExchangeMetaData(mic.getNonce(), mic.getMic()));
				adapter.getTRXAdapter().getVersion(adapter.connect(sgtin));
				// Only the first element of the version answer is kept; connect later splits it
				// into major, minor and patch.
				final String version = ((String[]) answer())[0];
				// Must run while the SGTIN is still in connecting, because secureNetworkKey also
				// reads its module answers through answer().
				final boolean keySecured = secureNetworkKey(sgtin);
				// After this point, answers for this access point go to the regular response
				// listener.
				connecting.remove(sgtin);
				logger.info("AP {}: radio module {} with address {}", sgtin, identify, address);
				future.complete(new String[] { sgtin, address, String.valueOf(keySecured), version });
			} catch (final Exception e) {
				// A failure at any step closes the adapter, and an error while closing is attached
				// as suppressed so that both errors reach the log.
				if (adapter != null) {
					try {
						adapter.close();
					} catch (final Exception closeFailure) {
						e.addSuppressed(closeFailure);
					}
				}
				future.fail(e);
			}
		}, result -> {
			// Back on the event loop, connect runs only when an access point was found, and the
			// start succeeds in either case.
			if (result.succeeded()) {
				if (result.result() != null) {
					// Index 2 holds secureNetworkKey's result as "true" or "false".
					connect(result.result()[0], result.result()[1], Boolean.parseBoolean(result.result()[2]), result.result()[3]);
				}
				startFuture.complete();
			} else {
				logger.error("radio module could not be opened", result.cause());
				startFuture.fail(result.cause());
			}
		});
	}

	/**
	 * Waits up to ANSWER_TIMEOUT for the next queued answer. A timeout or a failed command throws,
	 * which either aborts the connect sequence in start or makes secureNetworkKey return false.
	 */
	private Object answer() throws Exception {
		final HMIPTRXCommAdapterResponse response = probeAnswers.poll(ANSWER_TIMEOUT, TimeUnit.MILLISECONDS);
		if (response == null || !response.isCommandSuccess()) {
			throw new IllegalStateException("radio module did not answer: " + (response == null ? "timeout" : response.getResponsetype()));
		}
		return response.getResponsedata();
	}

	/**
	 * Backs the network key of the module up, or writes the one stored after an access point exchange back to it.
	 *
	 * @return true if done or not needed, false if it failed
	 */
	private boolean secureNetworkKey(final String accessPointId) {
		final ShareableHMIPAccessPoint accessPoint = vertx.sharedData()
				.<String, ShareableHMIPAccessPoint> getLocalMap("devicemanagement.hmip.accesspoints").get(accessPointId);
		// On a first connect the access point is not in the shared map yet, so its key is treated
		// as needing a backup.
		final AccessPointNetworkKeyExchangeState state = accessPoint == null ? AccessPointNetworkKeyExchangeState.BACKUP_NEEDED
				: accessPoint.getNwkExchangeState();
		try {
			// For RESTORE_NEEDED, the key data saved after an exchange is loaded through
			// persistence and written encrypted to the module; the following answer() only
			// confirms success.
			if (state == AccessPointNetworkKeyExchangeState.RESTORE_NEEDED) {
				final AccessPointNetworkKeyExchangeDTO restore = new AccessPointNetworkKeyExchangeDTO();
				restore.init(persist(new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA,
						accessPointId).toJson()));
				adapter.getHMIPStack().setEncryptedNetworkKey(restore.getEncryptedNetworkKey(), adapter.connect(accessPointId));
				answer();
			} else if (state == AccessPointNetworkKeyExchangeState.BACKUP_NEEDED) {
				adapter.getHMIPStack().getEncryptedNetworkKey(adapter.connect(accessPointId));
				persist(new PersistenceAccessPointNetworkKeyExchangeCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA,
						accessPointId, new AccessPointNetworkKeyExchangeDTO((EncryptedNetworkKey) answer())).toJson());
			}
			return true;
		} catch (final Exception e) {
			// Any state other than BACKUP_NEEDED can reach this catch only from the restore
			// branch, so the message says "restored".
			logger.error("AP " + accessPointId + ": network key not " + (state == AccessPointNetworkKeyExchangeState.BACKUP_NEEDED ? "backed up" : "restored"), e);
			return false;
		}
	}

	/**
	 * @return the reply of the persistence verticle to the command, waited for
	 */
	private JsonObject persist(final JsonObject command) throws Exception {
		// Called from the worker thread of start; the get waits up to ANSWER_TIMEOUT and throws on
		// a timeout or on a failed reply.
		final CompletableFuture<JsonObject> reply = new CompletableFuture<>();
		vertx.eventBus().<JsonObject> send("persistence.hmip", command, result -> {
			if (result.succeeded()) {
				reply.complete(result.result().body());
			} else {
				reply.completeExceptionally(result.cause());
			}
		});
		return reply.get(ANSWER_TIMEOUT, TimeUnit.MILLISECONDS);
	}

	/**
	 * Runs on the event loop with the results of the connect sequence. It updates the shared
	 * access point and registers this access point's listeners, then informs persistence and the
	 * backend.
	 */
	private void connect(final String accessPointId, final String address, final boolean networkKeySecured, final String version) {
		final LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		ShareableHMIPAccessPoint accessPoint = accessPoints.get(accessPointId);
		PersistenceCommandType persistenceCommand = PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT;
		// A new access point is sent to persistence with an ADD command, while a known one is sent
		// with SAVE.
		if (accessPoint == null) {
			accessPoint = new ShareableHMIPAccessPoint(vertx, accessPointId);
			accessPoint.setFirstConnectTimestamp(System.currentTimeMillis());
			accessPoints.put(accessPointId, accessPoint);
			persistenceCommand = PersistenceCommandType.PERSISTENCE_COMMAND_ADD_ACESS_POINT;
		}
		accessPoint.setAddress(address);
		// Expects the form major.minor.patch, for example "1.4.12" becomes FirmwareVersion(1, 4,
		// 12); fewer parts or non-numeric parts throw here.
		final String[] majorMinorPatch = version.split("\\.");
		accessPoint.setVersionInformation(new VersionInformation(new FirmwareVersion(Integer.parseInt(majorMinorPatch[0]),
				Integer.parseInt(majorMinorPatch[1]), Integer.parseInt(majorMinorPatch[2]))));
		// A false flag leaves the stored exchange state unchanged.
		if (networkKeySecured) {
			accessPoint.setNwkExchangeState(AccessPointNetworkKeyExchangeState.BACKUP_DONE);
		}
		accessPoint.setConnected(true);
		final HMIPAdapterFrameReceivedListener frameListener = new HMIPAdapterFrameReceivedListener(vertx.eventBus());
		frameListeners.put(accessPointId, frameListener);
		adapter.addProtocolFrameReceivedListener(frameListener);
		final HMIPAdapterDutyCycleEventListener dutyCycleListener = new HMIPAdapterDutyCycleEventListener(vertx, accessPointId);
		dutyCycleListeners.put(accessPointId, dutyCycleListener);
		adapter.addDutyCycleEventListener(dutyCycleListener);
		// Sent without waiting for a reply, unlike the commands sent through persist.
		vertx.eventBus().send("persistence.hmip", new PersistenceAccessPointCommandDTO(persistenceCommand, accessPointId).toJson());
		publish(accessPointId, BackendNotificationType.ACCESS_POINT_CONNECTED);
	}

	/**
	 * Because the duty cycle entry marks a connected access point, a repeated call or an unknown
	 * id only logs.
	 */
	private void disconnect(final String accessPointId) {
		final HMIPAdapterDutyCycleEventListener dutyCycleListener = dutyCycleListeners.remove(accessPointId);
		if (dutyCycleListener == null) {
			logger.debug("AP {}: not connected", accessPointId);
			return;
		}
		adapter.disconnect(accessPointId);
		// Cancels the duty cycle listener and removes both stored listener instances from the
		// adapter.
		dutyCycleListener.cancel();
		adapter.getTRXAdapter().removeDutyCycleEventListener(dutyCycleListener);
		adapter.getHMIPStack().removeProtocolFrameReceivedListener(frameListeners.remove(accessPointId));
		final ShareableHMIPAccessPoint accessPoint = vertx.sharedData()
				.<String, ShareableHMIPAccessPoint> getLocalMap("devicemanagement.hmip.accesspoints").get(accessPointId);
		accessPoint.setConnected(false);
		publish(accessPointId, BackendNotificationType.ACCESS_POINT_DISCONNECTED);
	}

	private void publish(final String accessPointId, final BackendNotificationType type) {
		// Published with caller id "event" and request id -1.
		vertx.eventBus().publish("backend.notification.hmip", new AccessPointNotificationDTO(accessPointId, "event", -1, type).toJson());
	}

	@Override
	public void stop() throws Exception {
		// Iterates over a copy of the keys because disconnect removes entries from this map during
		// the loop.
		for (final String accessPointId : new ArrayList<>(dutyCycleListeners.keySet())) {
			disconnect(accessPointId);
		}
		if (adapter != null) {
			adapter.close();
		}
	}
}
