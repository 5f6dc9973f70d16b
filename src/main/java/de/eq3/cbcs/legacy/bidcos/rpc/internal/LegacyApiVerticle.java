/*
 * Wires the legacy XML-RPC API into Vert.x: start builds the service object, subscribes to API
 * calls and to backend notifications, then binds the HTTP port, and only reports success once the
 * port is bound. A call arrives as raw request bytes under "legacy.api.data", is decoded and
 * dispatched by LocalServer on a worker thread, and is answered with the response bytes under the
 * same key. Each backend notification first completes any waiting API request, then becomes
 * callback calls. The verticle and the service share the registered callbacks through the
 * "legacy.clients" map.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.legacy.bidcos.rpc.VertxRpcFactory;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcMethod;
import de.eq3.cbcs.legacy.communication.rpc.RpcType;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.xml.XmlRequestResponseProcessor;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.AnnotationAwareRpcHandler;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.CachedAnnotationAwareReflectiveAccess;
import de.eq3.cbcs.legacy.communication.rpc.internal.transport.local.LocalServer;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceConfigurationPendingNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDTO;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Serves the legacy XML-RPC API: HTTP on the port Legacy.Port through
 * {@link BasicAPIHttpVertxHandler} to "legacy.api", where the calls are decoded and run on {@link HMIPServiceApi}
 * off the event loop. Backend notifications answer the API's backend commands and reach the callbacks registered
 * with init as event, newDevices and deleteDevices.
 */
public class LegacyApiVerticle extends AbstractVerticle {
	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(LegacyApiVerticle.class);
	/**
	 * Used both to decode incoming calls and for the clients that call the callbacks.
	 */
	private static final String CHARSET = "ISO-8859-1";

	/** What the server calls on a registered callback. */
	public interface ICallback {
		@RpcMethod("event")
		void event(String interfaceId, String address, String valueKey, Object value);

		@RpcMethod("newDevices")
		void newDevices(String interfaceId, DeviceDescription[] descriptions);

		@RpcMethod("deleteDevices")
		void deleteDevices(String interfaceId, String[] addresses);
	}

	private HMIPServiceApi api;

	@Override
	public void start(Future<Void> startFuture) {
		// Passing deleted lets a forced deleteDevice tell the callbacks immediately.
		api = new HMIPServiceApi(vertx, this::deleted);
		AnnotationAwareRpcHandler handler = new AnnotationAwareRpcHandler();
		handler.addService(api);
		LocalServer server = new LocalServer(new XmlRequestResponseProcessor(new CachedAnnotationAwareReflectiveAccess()), handler, CHARSET);
		// Unordered executeBlocking lets API calls run side by side on worker threads, which
		// matters because a call can block for up to 25 seconds waiting for the backend. A failed
		// call is logged and answered with failure code 500.
		vertx.eventBus().<JsonObject> consumer("legacy.api", message -> vertx.<byte[]> executeBlocking(call -> {
			try {
				call.complete(server.handle(message.body().getBinary("legacy.api.data")));
			} catch (Exception e) {
				call.fail(e);
			}
		}, false, result -> {
			if (result.succeeded()) {
				message.reply(new JsonObject().put("legacy.api.data", result.result()));
			} else {
				logger.warn("Legacy API call failed", result.cause());
				message.fail(500, String.valueOf(result.cause()));
			}
		}));
		// Runs on the event loop; api.notification only completes a future, and callBack hands the
		// callback calls to worker threads.
		vertx.eventBus().<JsonObject> consumer("backend.notification.hmip", message -> {
			api.notification(message.body());
			callBack(message.body());
		});
		// Without a Legacy.Port setting the server listens on 2010.
		vertx.createHttpServer().requestHandler(new BasicAPIHttpVertxHandler(vertx)).listen(ServiceProperties.getInt("Legacy.Port", 2010),
				result -> {
					if (result.succeeded()) {
						logger.info("Legacy XML-RPC API on port " + result.result().actualPort());
						startFuture.complete();
					} else {
						startFuture.fail(result.cause());
					}
				});
	}

	/** Tells the registered callbacks of value changes, new and deleted devices. */
	private void callBack(JsonObject notification) {
		BackendNotificationType type = BackendNotificationType.getByValue(notification.getInteger("notification.type", -1));
		switch (type) {
			case RECEIVED_STATUS_DATA:
				DeviceChannelValuesNotificationDTO values = new DeviceChannelValuesNotificationDTO();
				values.init(notification);
				// The central unit keeps the address "CENTRAL"; any other device is addressed as
				// "id:channel".
				String address = "CENTRAL".equals(values.getDeviceId()) ? "CENTRAL" : values.getDeviceId() + ":" + values.getChannelIndex();
				for (String key : values.getDeviceParameterKeys()) {
					Object value = values.getDeviceParameter(key);
					// Each parameter in the notification becomes one event per registered
					// callback.
					send((callback, id) -> callback.event(id, address, key, value));
				}
				break;
			case DEVICE_CONFIGURATION_PENDING_CHANGED:
				DeviceConfigurationPendingNotificationDTO pending = new DeviceConfigurationPendingNotificationDTO();
				pending.init(notification);
				// Pending configuration is reported as CONFIG_PENDING on channel 0.
				send((callback, id) -> callback.event(id, pending.getDeviceId() + ":0", "CONFIG_PENDING",
						pending.getConfigurationPending()));
				break;
			case DEVICE_INCLUDED:
				AccessPointDevicesNotificationDTO included = new AccessPointDevicesNotificationDTO();
				included.init(notification);
				List<DeviceDescription> descriptions = new ArrayList<>();
				Map<String, IDevice> devices = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
				for (DeviceDTO device : included.getDeviceDTOs()) {
					// Each included device is described from the shared map, device first and then
					// its channels, and all of them go out in a single newDevices call.
					descriptions.addAll(api.describe(devices.get(device.getDeviceId())));
				}
				send((callback, id) -> callback.newDevices(id, descriptions.toArray(new DeviceDescription[0])));
				break;
			case DEVICE_EXCLUDED:
				DeviceNotificationDTO excluded = new DeviceNotificationDTO();
				excluded.init(notification);
				deleted(excluded.getDeviceId());
				break;
			default:
				break;
		}
	}

	private void deleted(String deviceId) {
		// Only the device address is sent, not its channel addresses.
		send((callback, id) -> callback.deleteDevices(id, new String[] { deviceId }));
	}

	/** Calls every registered callback, in order and off the event loop; a callback that fails is logged. */
	private void send(BiConsumer<ICallback, String> call) {
		for (Map.Entry<String, String> registration : api.callbacks().entrySet()) {
			// Ordered executeBlocking runs these calls one at a time in submission order, and each
			// call builds a new client for the URL.
			vertx.executeBlocking(future -> {
				ICallback callback = VertxRpcFactory.httpClient(RpcType.XmlRpc, ICallback.class, registration.getKey(), CHARSET);
				try {
					call.accept(callback, registration.getValue());
				} catch (RuntimeException e) {
					// Only runtime exceptions are caught; the future is still completed so later
					// callback calls are not held up.
					logger.warn("Callback " + registration.getKey() + " failed: " + e);
				}
				future.complete();
			}, true, null);
		}
	}
}
