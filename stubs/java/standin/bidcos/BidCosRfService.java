/*
 * Stands in for the BidCos-RF service of the CCU (a host program: the interface process of the BidCos radio
 * devices). An XML-RPC server on 127.0.0.1, built on the project's XML-RPC stack, answers the IServiceApi calls
 * init (registers the callback address), getDeviceDescription and getParamset
 * from the devices and values it was given, and calls back the registered address. Its loopback control port plays
 * the devices, one command a line:
 *   newDevices <address> <type>      the device is known and announced (newDevices)
 *   value <address> <key> <value>    sets a VALUES value without telling anyone
 *   event <address> <key> <value>    sets a VALUES value and reports it (event)
 *   master <address> <key> <value>   sets a MASTER value and reports the changed configuration (updateDevice, hint 0)
 *   deleteDevices <address>          forgets the device and reports it (deleteDevices)
 *   replaceDevice <old> <new>        reports the replacement (replaceDevice)
 * Values: true/false, integers, decimals, else text. A line is answered "OK" once the callback returned (waiting
 * up to ten seconds for a registration), else "ERR <reason>".
 * Start: java -cp <classpath> standin.bidcos.BidCosRfService <xml-rpc port> <control port>
 */
package standin.bidcos;

import de.eq3.cbcs.legacy.bidcos.rpc.VertxRpcFactory;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcFault;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.legacy.communication.rpc.RpcType;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.xml.XmlRequestResponseProcessor;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.CachedAnnotationAwareReflectiveAccess;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcClient;
import de.eq3.cbcs.legacy.communication.rpc.internal.transport.http.HttpTransport;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class BidCosRfService {

	private static final String CHARSET = "ISO-8859-1";

	private final Vertx vertx = Vertx.vertx();
	private final HttpServer http;
	private final ServerSocket control;
	private final Map<String, DeviceDescription> devices = new ConcurrentHashMap<>();
	private final Map<String, RpcStruct> paramsets = new ConcurrentHashMap<>();
	private RpcClient callback;
	private String interfaceId;

	/** The IServiceApi methods the service answers. */
	public class Api {
		public void init(String url, String id) {
			synchronized (BidCosRfService.this) {
				callback = new RpcClient(new HttpTransport(url),
						new XmlRequestResponseProcessor(new CachedAnnotationAwareReflectiveAccess()), CHARSET);
				interfaceId = id;
				BidCosRfService.this.notifyAll();
			}
		}

		public DeviceDescription getDeviceDescription(String address) {
			DeviceDescription description = devices.get(address);
			if (description == null) {
				throw new RpcFault(-2, "Unknown instance: " + address);
			}
			return description;
		}

		public RpcStruct getParamset(String address, String paramsetType) {
			return paramset(address, paramsetType);
		}
	}

	/**
	 * @param port XML-RPC port, 0 for a free one
	 * @param controlPort control port, 0 for a free one
	 */
	public BidCosRfService(int port, int controlPort) throws Exception {
		CompletableFuture<HttpServer> listening = new CompletableFuture<>();
		vertx.createHttpServer().requestHandler(VertxRpcFactory.rpcVertxHandler(RpcType.XmlRpc, CHARSET, new Api()))
				.listen(port, "127.0.0.1", result -> {
					if (result.succeeded()) {
						listening.complete(result.result());
					} else {
						listening.completeExceptionally(result.cause());
					}
				});
		http = listening.get();
		control = new ServerSocket(controlPort, 5, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::accept, "bidcos-rf-control");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return http.actualPort();
	}

	public int getControlPort() {
		return control.getLocalPort();
	}

	public void close() throws IOException {
		control.close();
		vertx.close();
	}

	private void accept() {
		while (!control.isClosed()) {
			try {
				Socket socket = control.accept();
				Thread connection = new Thread(() -> serve(socket), "bidcos-rf-control-connection");
				connection.setDaemon(true);
				connection.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.trim().isEmpty()) {
					out.println(command(line.trim().split("\\s+")));
				}
			}
		} catch (IOException e) {
			// connection gone
		}
	}

	private synchronized String command(String[] words) {
		try {
			switch (words[0]) {
				case "newDevices":
					DeviceDescription description = new DeviceDescription();
					description.setAddress(words[1]);
					description.setType(words[2]);
					description.setParent("");
					devices.put(words[1], description);
					return call("newDevices", (Object) new DeviceDescription[] { description });
				case "value":
					paramset(words[1], "VALUES").put(words[2], value(words[3]));
					return "OK";
				case "event":
					paramset(words[1], "VALUES").put(words[2], value(words[3]));
					return call("event", words[1], words[2], value(words[3]));
				case "master":
					paramset(words[1], "MASTER").put(words[2], value(words[3]));
					return call("updateDevice", words[1], 0);
				case "deleteDevices":
					devices.remove(words[1]);
					return call("deleteDevices", (Object) new String[] { words[1] });
				case "replaceDevice":
					return call("replaceDevice", words[1], words[2]);
				default:
					return "ERR unknown command " + words[0];
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			return "ERR missing argument";
		}
	}

	/** Calls the registered callback, the interface id first. */
	private String call(String method, Object... params) {
		try {
			long until = System.currentTimeMillis() + 10000;
			while (callback == null && System.currentTimeMillis() < until) {
				wait(until - System.currentTimeMillis());
			}
			if (callback == null) {
				return "ERR no callback registered";
			}
			Object[] args = new Object[params.length + 1];
			args[0] = interfaceId;
			System.arraycopy(params, 0, args, 1, params.length);
			callback.call(method, args, Object.class);
			return "OK";
		} catch (IOException | RuntimeException e) {
			return "ERR " + e;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return "ERR interrupted";
		}
	}

	private RpcStruct paramset(String address, String paramsetType) {
		return paramsets.computeIfAbsent(address + "/" + paramsetType, key -> new RpcStruct());
	}

	private static Object value(String text) {
		if (text.equals("true") || text.equals("false")) {
			return Boolean.valueOf(text);
		} else if (text.matches("-?\\d+")) {
			return Integer.valueOf(text);
		} else if (text.matches("-?\\d*\\.\\d+")) {
			return Double.valueOf(text);
		}
		return text;
	}

	public static void main(String[] args) throws Exception {
		BidCosRfService service = new BidCosRfService(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		System.out.println("BidCos-RF service on 127.0.0.1:" + service.getPort() + ", control port " + service.getControlPort());
	}
}
