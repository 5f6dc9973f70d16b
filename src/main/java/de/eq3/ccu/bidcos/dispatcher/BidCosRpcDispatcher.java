/*
 * Fans the BidCos-RF callbacks out to four listener lists, one per callback kind. The class also
 * implements those listener interfaces itself, so each public callback method forwards to its
 * list. The anonymous callbacks object is what the XML-RPC handler serves; its methods drop the
 * interface id and call the dispatcher's methods. start brings up the HTTP server, and once it
 * listens registers the callback URL on a worker thread. Listeners may be added at any time, but a
 * callback that arrives before a listener is added doesn't reach it.
 */
package de.eq3.ccu.bidcos.dispatcher;

import de.eq3.cbcs.legacy.bidcos.rpc.IServiceApi;
import de.eq3.cbcs.legacy.bidcos.rpc.VertxRpcFactory;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.legacy.communication.rpc.RpcType;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.IBidCosStatusAndConfigChangedListener;

import io.vertx.core.Vertx;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the callbacks of the BidCos-RF service (event, newDevices, deleteDevices, replaceDevice and updateDevice)
 * on an XML-RPC server on 127.0.0.1 and hands each to its listeners. {@link #start()} registers the server's
 * address at the service (init). updateDevice with hint 0 (configuration changed) reads the MASTER paramset of the
 * address from the service and hands each of its values to the listeners' config.
 */
public class BidCosRpcDispatcher implements IBidCosStatusAndConfigChangedListener, IBidCosNewDevicesListener,
		IBidCosDeleteDevicesListener, IBidCosReplaceDeviceListener {

	/**
	 * Passed to registerCallback as the interface id; the callback methods receive an interface id
	 * but ignore it.
	 */
	public static final String INTERFACE_ID = "VirtualDevices";
	/**
	 * Used both for the outgoing client and for the callback handler, so both directions encode
	 * XML-RPC text with the same charset.
	 */
	private static final String CHARSET = "ISO-8859-1";
	private static final Logger log = LoggerFactory.getLogger(BidCosRpcDispatcher.class);

	private final Vertx vertx;
	private final IServiceApi bidCosService;
	private final int callbackPort;
	/**
	 * CopyOnWriteArrayList lets listeners be added from any thread while a callback iterates. Each
	 * loop sees the list as it was when the loop began.
	 */
	private final List<IBidCosStatusAndConfigChangedListener> eventListeners = new CopyOnWriteArrayList<>();
	private final List<IBidCosNewDevicesListener> newDevicesListeners = new CopyOnWriteArrayList<>();
	private final List<IBidCosDeleteDevicesListener> deleteDevicesListeners = new CopyOnWriteArrayList<>();
	private final List<IBidCosReplaceDeviceListener> replaceDeviceListeners = new CopyOnWriteArrayList<>();

	/** The BidCos callback methods as the service calls them. */
	private final Object callbacks = new Object() {
		// These methods are declared on an anonymous class, so no outside Java code can call them
		// directly; they are reached only reflectively, through the handler built in start.
		public void event(String interfaceId, String address, String valueKey, Object value) {
			BidCosRpcDispatcher.this.event(address, valueKey, value);
		}

		public void newDevices(String interfaceId, DeviceDescription[] deviceDescriptions) {
			BidCosRpcDispatcher.this.newDevices(deviceDescriptions);
		}

		public void deleteDevices(String interfaceId, String[] addresses) {
			BidCosRpcDispatcher.this.deleteDevices(addresses);
		}

		public void replaceDevice(String interfaceId, String oldDeviceAddress, String newDeviceAddress) {
			BidCosRpcDispatcher.this.replaceDevice(oldDeviceAddress, newDeviceAddress);
		}

		public void updateDevice(String interfaceId, String address, int hint) {
			// Any other hint is ignored. The paramset is fetched synchronously on the thread
			// handling the callback, and each entry becomes one config call; a MASTER set with two
			// keys gives two config calls per listener.
			if (hint == 0) {
				for (Map.Entry<String, Object> value : bidCosService.getParameterSet(address, "MASTER", null).entrySet()) {
					config(address, value.getKey(), value.getValue());
				}
			}
		}
	};

	/**
	 * @param bidCosUrl
	 *            XML-RPC address of the BidCos-RF service
	 * @param callbackPort
	 *            port of the callback server
	 */
	public BidCosRpcDispatcher(Vertx vertx, String bidCosUrl, int callbackPort) {
		this.vertx = vertx;
		// The client proxy is created once and shared by registration, the paramset reads in
		// updateDevice and getBidCosService.
		this.bidCosService = VertxRpcFactory.httpClient(RpcType.XmlRpc, IServiceApi.class, bidCosUrl, CHARSET);
		this.callbackPort = callbackPort;
	}

	/**
	 * Serves the callbacks, and the services given beside them, and registers the callbacks at the BidCos-RF service.
	 */
	public void start(Object... services) {
		// Copies the given services into an array one element longer and puts the callbacks object
		// last. For example, two services give an array of three with the callbacks at index 2;
		// with no services the array holds only the callbacks.
		Object[] served = Arrays.copyOf(services, services.length + 1);
		served[services.length] = callbacks;
		vertx.createHttpServer().requestHandler(VertxRpcFactory.rpcVertxHandler(RpcType.XmlRpc, CHARSET, served))
				.listen(callbackPort, "127.0.0.1", listening -> {
					// On failure the error is logged and start returns without registering, so the
					// service never learns the callback URL; the caller of start gets no result
					// either way.
					if (listening.failed()) {
						log.error("BidCos callback server can't listen on port " + callbackPort, listening.cause());
						return;
					}
					// Uses the port the server actually bound, which differs from callbackPort
					// when that is 0 and the system picks a free port.
					String url = "http://127.0.0.1:" + listening.result().actualPort();
					// registerCallback is a blocking XML-RPC call, so it runs on a worker thread
					// instead of the event loop. An exception from it fails the future and is
					// logged in the result handler.
					vertx.<Void> executeBlocking(init -> {
						bidCosService.registerCallback(url, INTERFACE_ID);
						init.complete();
					}, registered -> {
						if (registered.succeeded()) {
							log.info("BidCos callbacks registered as " + url);
						} else {
							log.error("Can't register the BidCos callbacks", registered.cause());
						}
					});
				});
	}

	/** The BidCos-RF service's XML-RPC API. */
	public IServiceApi getBidCosService() {
		return bidCosService;
	}

	public void addEventListener(IBidCosStatusAndConfigChangedListener listener) {
		eventListeners.add(listener);
	}

	public void addNewDevicesListener(IBidCosNewDevicesListener listener) {
		newDevicesListeners.add(listener);
	}

	public void addDeleteDevicesListener(IBidCosDeleteDevicesListener listener) {
		deleteDevicesListeners.add(listener);
	}

	public void addReplaceDeviceListener(IBidCosReplaceDeviceListener listener) {
		replaceDeviceListeners.add(listener);
	}

	@Override
	public void event(String address, String valueKey, Object value) {
		// Listeners are called in the order they were added, on the callback's thread. An
		// exception from one listener skips all later ones.
		for (IBidCosStatusAndConfigChangedListener listener : eventListeners) {
			listener.event(address, valueKey, value);
		}
	}

	@Override
	public void config(String address, String valueKey, Object value) {
		// Fed by updateDevice with configuration values, while event carries status values; both
		// go to the same listener list.
		for (IBidCosStatusAndConfigChangedListener listener : eventListeners) {
			listener.config(address, valueKey, value);
		}
	}

	@Override
	public void newDevices(DeviceDescription[] deviceDescriptions) {
		// The same array is passed to every listener, so a listener that changes it affects the
		// listeners after it.
		for (IBidCosNewDevicesListener listener : newDevicesListeners) {
			listener.newDevices(deviceDescriptions);
		}
	}

	@Override
	public void deleteDevices(String[] addresses) {
		for (IBidCosDeleteDevicesListener listener : deleteDevicesListeners) {
			listener.deleteDevices(addresses);
		}
	}

	@Override
	public void replaceDevice(String oldDeviceAddress, String newDeviceAddress) {
		for (IBidCosReplaceDeviceListener listener : replaceDeviceListeners) {
			listener.replaceDevice(oldDeviceAddress, newDeviceAddress);
		}
	}
}
