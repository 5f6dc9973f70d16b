package standin.rega;

import de.eq3.cbcs.legacy.bidcos.rpc.VertxRpcFactory;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcType;
import de.eq3.ccu.virtualdevice.service.internal.rega.VirtualDeviceHandlerRega.IRegaCallback;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the CCU logic layer (ReGa, a host program): an XML-RPC server on 127.0.0.1, built on the project's
 * XML-RPC stack, taking the callback calls of an interface process (newDevices, deleteDevices, event) and keeping
 * what it is told: the devices and channels it knows, those deleted, and the last value of each address and key.
 * Start: {@code java -cp <classpath> standin.rega.LogicLayer [port]}.
 */
public class LogicLayer implements AutoCloseable {

	private static final Logger logger = LoggerFactory.getLogger(LogicLayer.class);

	/** device and channel descriptions by address */
	public final Map<String, DeviceDescription> devices = new ConcurrentHashMap<>();
	/** addresses deleted, with the interface id */
	public final Map<String, String> deleted = new ConcurrentHashMap<>();
	/** last values by "address.VALUE_KEY" */
	public final Map<String, Object> values = new ConcurrentHashMap<>();

	private final Vertx vertx = Vertx.vertx();
	private final HttpServer server;

	/** @param port the HTTP port, 0 for a free one */
	public LogicLayer(int port) throws Exception {
		IRegaCallback callback = new IRegaCallback() {
			@Override
			public void newDevices(String interfaceId, DeviceDescription[] deviceDescriptions) {
				for (DeviceDescription description : deviceDescriptions) {
					logger.info("newDevices {}: {} {}", interfaceId, description.getAddress(), description.getType());
					devices.put(description.getAddress(), description);
					deleted.remove(description.getAddress());
				}
			}

			@Override
			public void deleteDevices(String interfaceId, String[] addresses) {
				for (String address : addresses) {
					logger.info("deleteDevices {}: {}", interfaceId, address);
					devices.remove(address);
					deleted.put(address, interfaceId);
				}
			}

			@Override
			public void event(String interfaceId, String address, String valueKey, Object value) {
				logger.info("event {}: {}.{} = {}", interfaceId, address, valueKey, value);
				values.put(address + "." + valueKey, value);
			}
		};
		CompletableFuture<HttpServer> started = new CompletableFuture<>();
		vertx.createHttpServer().requestHandler(VertxRpcFactory.rpcVertxHandler(RpcType.XmlRpc, "ISO-8859-1", callback))
				.listen(port, "127.0.0.1", result -> {
					if (result.succeeded()) {
						started.complete(result.result());
					} else {
						started.completeExceptionally(result.cause());
					}
				});
		server = started.get(10, TimeUnit.SECONDS);
	}

	public static void main(String[] args) throws Exception {
		LogicLayer logicLayer = new LogicLayer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("CCU logic layer stand-in at " + logicLayer.getUrl());
		Thread.currentThread().join();
	}

	/** @return the XML-RPC address, the one to give as {@code VirtualDevices.Rega.Url} */
	public String getUrl() {
		return "http://127.0.0.1:" + server.actualPort() + "/";
	}

	@Override
	public void close() throws Exception {
		CompletableFuture<Void> closed = new CompletableFuture<>();
		vertx.close(result -> closed.complete(null));
		closed.get(10, TimeUnit.SECONDS);
	}
}
