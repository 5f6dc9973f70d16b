/*
 * Boots the HmIP server in a fixed order. It loads the properties, publishes the device type
 * catalogue to Vert.x shared data and logs backend notifications. Next it deploys the verticles,
 * ending with the access point connection, and blocks until deployment finishes. Only after that
 * does it wire up the virtual devices, either through a BidCos-RF dispatcher or through its own
 * XML-RPC endpoint.
 */
package de.eq3.cbcs.server.core;

import de.eq3.cbcs.devicedescription.DeviceTypeCatalogue;
import de.eq3.cbcs.legacy.bidcos.rpc.VertxRpcFactory;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyApiVerticle;
import de.eq3.cbcs.legacy.communication.rpc.RpcType;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.internal.AccessPointConnection;
import de.eq3.cbcs.server.core.otau.FirmwareUpdateManager;
import de.eq3.cbcs.server.core.otau.util.FirmwareLoaderFileSystem;
import de.eq3.cbcs.server.core.vertx.CyclicSmokeDetectorAwakening;
import de.eq3.cbcs.server.core.vertx.DeviceInclusionAcceptHandler;
import de.eq3.cbcs.server.core.vertx.DeviceInclusionDefaultConfigurationChanger;
import de.eq3.cbcs.server.core.vertx.FrameDispatcher;
import de.eq3.cbcs.server.core.vertx.PersistenceHandler;
import de.eq3.cbcs.server.core.vertx.RadioWorker;
import de.eq3.cbcs.server.core.vertx.TransactionSubsystemHandler;
import de.eq3.cbcs.server.core.vertx.backendhandler.BackendCommandDispatcher;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerVerticle;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.BackendNotificationLogWriter;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.INotificationDTO;
import de.eq3.cbcs.vertx.management.VerticleDeploymentManager;
import de.eq3.ccu.bidcos.dispatcher.BidCosRpcDispatcher;
import de.eq3.ccu.eshbridge.HmESHBridge;
import de.eq3.ccu.groupdevice.service.BidCosDeviceEventHandler;
import de.eq3.ccu.groupdevice.service.GroupDeviceHandler;
import de.eq3.ccu.virtualdevice.service.VirtualDeviceHolder;
import de.eq3.ccu.virtualdevice.service.internal.rega.VirtualDeviceHandlerRega;
import de.eq3.ccu.virtualdevice.service.internal.rega.VirtualDevicesRpcService;
import de.eq3.lib.groupadministration.GroupAdministrationService;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

/**
 * The HmIP server: <code>java de.eq3.cbcs.server.core.HMIPServer &lt;properties file&gt;</code>.
 */
public class HMIPServer extends AbstractServer {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPServer.class);

	/**
	 * In seconds. It is the wait limit both for deployment in start and for closing Vert.x in
	 * stop.
	 */
	private static final long START_TIMEOUT = 60;

	private Vertx vertx;

	private VirtualDeviceHolder virtualDeviceHolder;

	public HMIPServer() {
		this(null);
	}

	/**
	 * @param vertx
	 *            the Vert.x instance to run on, null for a new one
	 */
	public HMIPServer(final Vertx vertx) {
		this.vertx = vertx;
	}

	public static void main(final String[] args) throws Exception {
		final HMIPServer server = new HMIPServer();
		try {
			// A missing argument raises ArrayIndexOutOfBoundsException. That exception is caught
			// below, logged, and ends the process with exit code 1.
			server.start(args[0]);
		} catch (final Exception e) {
			logger.error("SYSTEM: HmIP server not started", e);
			System.exit(1);
		}
	}

	/**
	 * Starts the server; returns once the access point is connected.
	 *
	 * @param propertiesFile
	 *            the settings
	 */
	public void start(final String propertiesFile) throws Exception {
		// Properties must be loaded first, because later steps read settings through
		// ServiceProperties.
		ServiceProperties.init(propertiesFile);
		initialize();
		final DeviceTypeCatalogue catalogue = DeviceTypeCatalogue.load(null);
		if (vertx == null) {
			// A Vert.x instance passed to the constructor is used as it is. In either case, stop
			// closes it.
			vertx = Vertx.vertx();
		}
		// A local map is visible only within this Vert.x instance. It is filled before any
		// verticle is deployed, so the device type lists are already present when the verticles
		// start.
		final LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypes = vertx.sharedData()
				.getLocalMap("devicemanagement.hmip.devicetypes");
		catalogue.getDeviceTypeLists(DeviceTypeMapKey::new).forEach(deviceTypes::put);
		final BackendNotificationLogWriter logWriter = new BackendNotificationLogWriter();
		vertx.eventBus().<JsonObject> consumer("backend.notification.hmip", message -> {
			// If the message has no notification type, -1 is passed to getByValue.
			final INotificationDTO notification = BackendNotificationType
					.getByValue(message.body().getInteger("notification.type", -1)).getNotificationDTO();
			notification.init(message.body());
			logger.info(logWriter.getText(notification));
		});
		final AccessPointConnection accessPointConnection = new AccessPointConnection();
		final VerticleDeploymentManager deployments = new VerticleDeploymentManager(vertx)
				.add(new PersistenceHandler(), new DeploymentOptions().setWorker(true))
				.add(new TransactionSubsystemHandler())
				.add(new BackendCommandDispatcher())
				.add(new DeviceInclusionAcceptHandler())
				.add(new KeyServerVerticle())
				.add(new DeviceInclusionDefaultConfigurationChanger())
				.add(new CyclicSmokeDetectorAwakening())
				.add(new FirmwareLoaderFileSystem(), new DeploymentOptions()
						.setConfig(new JsonObject().put("directory", ServiceProperties.get("Firmware.Dir", "firmware"))))
				.add(new FirmwareUpdateManager())
				.add(new FrameDispatcher())
				.add(new LegacyApiVerticle())
				.add(new RadioWorker(accessPointConnection))
				// further verticles above this line
				// the radio module after the verticles: once it is connected, frames come in
				.add(accessPointConnection);
		// Bridges the asynchronous deployment callback to this blocking method, so start can wait
		// for the result.
		final CompletableFuture<Void> started = new CompletableFuture<>();
		deployments.deploy(result -> {
			if (result.succeeded()) {
				started.complete(null);
			} else {
				started.completeExceptionally(result.cause());
			}
		});
		// Throws TimeoutException after 60 seconds. A failed deployment surfaces as an
		// ExecutionException that wraps its cause. In both cases none of the virtual device setup
		// below runs.
		started.get(START_TIMEOUT, TimeUnit.SECONDS);
		// then serve the legacy API and set the virtual-device side going
		virtualDeviceHolder = new VirtualDeviceHolder();
		final VirtualDeviceHandlerRega virtualDeviceHandlerRega = new VirtualDeviceHandlerRega(virtualDeviceHolder,
				ServiceProperties.get("VirtualDevices.Rega.Url"));
		HmESHBridge.getInstance().initialize(new ComponentContext(new BundleContext()), virtualDeviceHolder, virtualDeviceHandlerRega);
		// the interface the logic layer calls, beside the BidCos callbacks if there is a BidCos-RF service
		final VirtualDevicesRpcService virtualDevices = new VirtualDevicesRpcService(virtualDeviceHolder,
				virtualDeviceHandlerRega, HmESHBridge.getInstance());
		// Used both as the BidCos callback port and as the port of the local XML-RPC server,
		// defaulting to 9292.
		final int callbackPort = ServiceProperties.getInt("VirtualDevices.Callback.Port", 9292);
		// When a BidCos-RF URL is configured, the dispatcher serves virtualDevices and group
		// devices follow BidCos device events. Otherwise an HTTP server of its own answers the
		// XML-RPC calls.
		if (ServiceProperties.has("VirtualDevices.BidCos.Url")) {
			// group devices follow the devices of the BidCos-RF service
			final BidCosRpcDispatcher dispatcher = new BidCosRpcDispatcher(vertx, ServiceProperties.get("VirtualDevices.BidCos.Url"),
					callbackPort);
			final GroupAdministrationService groupService = new GroupAdministrationService();
			new BidCosDeviceEventHandler(groupService, virtualDeviceHolder,
					new GroupDeviceHandler(groupService, virtualDeviceHandlerRega, dispatcher)).startListen(dispatcher);
			dispatcher.start(virtualDevices);
		} else {
			vertx.createHttpServer().requestHandler(VertxRpcFactory.rpcVertxHandler(RpcType.XmlRpc, "ISO-8859-1", virtualDevices))
					.listen(callbackPort, "127.0.0.1", listening -> {
						if (listening.succeeded()) {
							logger.info("SYSTEM: virtual devices served on port " + callbackPort);
						} else {
							logger.error("SYSTEM: virtual devices can't be served on port " + callbackPort, listening.cause());
						}
					});
		}
		logger.info("SYSTEM: HmIP server started");
	}

	/**
	 * @return the virtual devices, null before the start
	 */
	public VirtualDeviceHolder getVirtualDeviceHolder() {
		return virtualDeviceHolder;
	}

	/**
	 * Stops the verticles, among them the access point connection, and Vert.x.
	 */
	public void stop() throws Exception {
		final CompletableFuture<Void> closed = new CompletableFuture<>();
		// The close result is ignored, so a failed close still completes the future. Calling stop
		// before start reaches a Vert.x instance, or on a server built without one, fails here
		// because vertx is null.
		vertx.close(result -> closed.complete(null));
		closed.get(START_TIMEOUT, TimeUnit.SECONDS);
	}
}
