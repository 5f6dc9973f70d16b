/*
 * Serves an in-process test service over XML-RPC on a local Vert.x HTTP server, and checks that
 * the HTTP, TCP and in-process proxies built by VertxRpcFactory all get the same results from it.
 * startServer binds the server to a free port before each test and records its URL; stopVertx
 * closes Vert.x after each test. Every request the server gets is counted, so the multicall test
 * can show that a batch goes out as one request. checkService is the shared list of checks: typed
 * arguments and returns, structs and nested arrays, one RPC name used for both a getter and a
 * setter, and the fault codes. Further tests send raw XML through HttpTransport and round-trip a
 * struct through the serializer and the marshaller.
 */
package de.eq3.cbcs.legacy.bidcos.rpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.communication.rpc.IMultiCallControl;
import de.eq3.cbcs.legacy.communication.rpc.IObjectSerializer;
import de.eq3.cbcs.legacy.communication.rpc.RpcFault;
import de.eq3.cbcs.legacy.communication.rpc.RpcMethod;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.legacy.communication.rpc.RpcType;
import de.eq3.cbcs.legacy.communication.rpc.internal.transport.http.HttpTransport;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerRequest;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VertxRpcFactoryTest {
	/**
	 * Every factory call in this class uses ISO-8859-1, so client and server agree on the charset
	 * that the umlauts in the echo check need.
	 */
	private static final String CS = "ISO-8859-1";

	/**
	 * Methods marked with RpcMethod are called under the given RPC name and the rest under their
	 * Java name, as the raw calls to add and getDeviceDescription show. getLevel and setLevel
	 * share the name level, and the argument count picks between them.
	 */
	public interface ITestService {
		@RpcMethod("echoString")
		String echo(String text);

		/**
		 * The second parameter is boxed, so a nil argument reaches the service as null.
		 */
		int add(int a, Integer b);

		boolean not(boolean value);

		double half(double value);

		/**
		 * A narrow primitive and a boxed byte; the test passes a negative byte to check that the
		 * sign survives.
		 */
		int sum(short a, Byte b);

		@RpcMethod("getDeviceDescription")
		DeviceDescription describe(String address, String[] teamChannels);

		RpcStruct copy(RpcStruct struct);

		Object[][] matrix(int size);

		@RpcMethod("level")
		int getLevel();

		@RpcMethod("level")
		void setLevel(int level);

		void fail(String message);
	}

	/**
	 * The object the HTTP handler dispatches to. Each method returns something derived from its
	 * arguments, so each check can tell that the call really arrived.
	 */
	static class TestService implements ITestService {
		/**
		 * Written by setLevel and read by getLevel. A single instance serves each test's handler,
		 * so the value carries over between two separate RPCs.
		 */
		private int level;

		public String echo(String text) {
			return text;
		}

		public int add(int a, Integer b) {
			// A null b stands for a missing argument and counts as 100, so add(2, null) gives 102.
			return a + (b != null ? b : 100);
		}

		public boolean not(boolean value) {
			return !value;
		}

		public double half(double value) {
			return value / 2;
		}

		public int sum(short a, Byte b) {
			return a + b;
		}

		public DeviceDescription describe(String address, String[] teamChannels) {
			DeviceDescription description = new DeviceDescription();
			description.setAddress(address);
			// -1 marks a missing array. The raw call that passes only an address gets TYPE--1,
			// while two team channels give TYPE-2.
			description.setType("TYPE-" + (teamChannels != null ? teamChannels.length : -1));
			description.setTeamChannels(teamChannels);
			return description;
		}

		public RpcStruct copy(RpcStruct struct) {
			// Copies the received struct and adds COPIED=true, so the check sees the original keys
			// plus proof that the server handled the struct.
			RpcStruct copy = new RpcStruct(struct);
			copy.put("COPIED", true);
			return copy;
		}

		public Object[][] matrix(int size) {
			// Builds size rows of the form { "row"+i, i }. For 2 the result is
			// {{"row0",0},{"row1",1}}, a nested array whose rows mix strings and ints.
			Object[][] matrix = new Object[size][];
			for (int i = 0; i < size; i++) {
				matrix[i] = new Object[] { "row" + i, i };
			}
			return matrix;
		}

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		public void fail(String message) {
			// The client sees this exception as an RpcFault with GENERIC_ERROR and the same
			// message.
			throw new IllegalStateException(message);
		}
	}

	private Vertx vertx;
	private HttpServer server;
	/**
	 * Incremented before the RPC handler runs on each request. The multicall test resets it just
	 * before execute and then expects exactly one.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private String url;

	@Before
	public void startServer() throws Exception {
		vertx = Vertx.vertx();
		// A single handler for the whole server. It reads XML-RPC in ISO-8859-1 and dispatches to
		// a fresh TestService for each test.
		Handler<HttpServerRequest> rpc = VertxRpcFactory.rpcVertxHandler(RpcType.XmlRpc, CS, new TestService());
		CompletableFuture<HttpServer> started = new CompletableFuture<>();
		vertx.createHttpServer().requestHandler(request -> {
			requests.incrementAndGet();
			rpc.handle(request);
		}).listen(0, "127.0.0.1", result -> {
			if (result.succeeded()) {
				started.complete(result.result());
			} else {
				started.completeExceptionally(result.cause());
			}
		});
		server = started.get(10, TimeUnit.SECONDS);
		// actualPort is the port the OS chose. The HTTP clients post to this URL, and the TCP test
		// connects to the same port.
		url = "http://127.0.0.1:" + server.actualPort() + "/";
	}

	@After
	public void stopVertx() throws Exception {
		CompletableFuture<Void> closed = new CompletableFuture<>();
		// close is asynchronous, so the test waits for its callback to make sure this instance has
		// shut down before the next test starts its own.
		vertx.close(result -> closed.complete(null));
		closed.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void httpClientCallsTheServedService() {
		ITestService proxy = VertxRpcFactory.httpClient(RpcType.XmlRpc, ITestService.class, url, CS);
		checkService(proxy);
	}

	@Test
	public void tcpClientCallsTheServedService() {
		// The TCP client connects to the same port that the HTTP server listens on.
		checkService(VertxRpcFactory.tcpClient(RpcType.XmlRpc, ITestService.class, "127.0.0.1", server.actualPort(), CS));
	}

	@Test
	public void localClientCallsTheServiceInProcess() {
		// No network is involved: the proxy calls a separate TestService in this process. The RPC
		// type and charset are still passed, and the same checks must pass.
		checkService(VertxRpcFactory.localClient(RpcType.XmlRpc, ITestService.class, new TestService(), CS));
	}

	private static void checkService(ITestService proxy) {
		// Markup characters and Latin-1 letters must survive escaping and the charset in both
		// directions.
		assertEquals("<a & b> äöü", proxy.echo("<a & b> äöü"));
		assertEquals(5, proxy.add(2, 3));
		assertEquals(102, proxy.add(2, null));
		assertTrue(proxy.not(false));
		// Dividing by 2 is exact, so a delta of 0 is enough and any difference would come from the
		// transport.
		assertEquals(-0.75, proxy.half(-1.5), 0);
		// 3 + (-5) = -2, so the negative Byte must keep its sign through the call.
		assertEquals(-2, proxy.sum((short) 3, (byte) -5));
		// 3E20 is far beyond the range of long, so this checks that large doubles come back
		// unchanged.
		assertEquals(1.5E20, proxy.half(3E20), 0);

		// The String[] argument and the DeviceDescription result pass through struct mapping.
		// TYPE-2 shows that both channels arrived.
		DeviceDescription description = proxy.describe("3014F711A0000000000001:1", new String[] { "A", "B" });
		assertEquals("3014F711A0000000000001:1", description.getAddress());
		assertEquals("TYPE-2", description.getType());

		RpcStruct struct = new RpcStruct();
		struct.put("LEVEL", 0.5);
		struct.put("NAMES", new String[] { "x", "y" });
		RpcStruct copy = proxy.copy(struct);
		assertEquals(0.5, copy.get("LEVEL"));
		// Arrays inside a struct come back as Object[] rather than String[], hence the cast and
		// the comparison with an Object[].
		assertArrayEquals(new Object[] { "x", "y" }, (Object[]) copy.get("NAMES"));
		assertEquals(true, copy.get("COPIED"));

		assertArrayEquals(new Object[][] { { "row0", 0 }, { "row1", 1 } }, proxy.matrix(2));

		// Both calls go out under the name level, and the argument count selects setLevel or
		// getLevel.
		proxy.setLevel(7);
		assertEquals(7, proxy.getLevel());

		try {
			proxy.fail("broken");
			// Reached only if fail threw no fault.
			fail();
		} catch (RpcFault e) {
			assertEquals(RpcFault.GENERIC_ERROR, e.getCode());
			assertEquals("broken", e.getMessage());
		}
		// rpcClient exposes the generic call behind the proxy. An unknown name and the wrong
		// argument count for level both give METHOD_NOT_FOUND, while a string where add needs an
		// int gives INVALID_PARAMS.
		assertFault(RpcFault.METHOD_NOT_FOUND, () -> VertxRpcFactory.rpcClient(proxy).call("nothing", null, Object.class));
		assertFault(RpcFault.METHOD_NOT_FOUND, () -> VertxRpcFactory.rpcClient(proxy).call("level", new Object[] { 1, 2 },
				Object.class));
		assertFault(RpcFault.INVALID_PARAMS, () -> VertxRpcFactory.rpcClient(proxy).call("add", new Object[] { "x", 1 },
				int.class));
	}

	/**
	 * Works like Callable without a type parameter, so lambdas that throw checked exceptions fit.
	 */
	private interface Call {
		Object run() throws Exception;
	}

	/**
	 * Passes only if the call throws an RpcFault with this code. Any other exception fails the
	 * test, with that exception as the cause. The AssertionError from fail is an Error, so the
	 * Exception branch does not catch it.
	 */
	private static void assertFault(int code, Call call) {
		try {
			call.run();
			fail("no fault");
		} catch (RpcFault e) {
			assertEquals(code, e.getCode());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void serverReadsUntypedValuesAndFillsOmittedArguments() throws Exception {
		// A hand-written call with one untyped value and the second argument left out. The server
		// must read ABC as a string and pass null for the array.
		String call = "<?xml version=\"1.0\"?>\n<methodCall>\n <methodName>getDeviceDescription</methodName>\n <params>\n"
				+ "  <param>\n   <value>ABC</value>\n  </param>\n </params>\n</methodCall>\n";
		String response = new String(new HttpTransport(url).call(call.getBytes(StandardCharsets.US_ASCII)), CS);
		// The checks match raw XML fragments, so they depend on the server writing no whitespace
		// between those tags.
		assertTrue(response, response.contains("<name>ADDRESS</name><value><string>ABC</string></value>"));
		assertTrue(response, response.contains("<name>TYPE</name><value><string>TYPE--1</string></value>"));
		// A null team-channel array is left out of the returned struct altogether.
		assertFalse(response, response.contains("TEAM_CHANNELS"));

		// int and i4 both tag XML-RPC integers. The sum 4 + (-5) = -1 comes back tagged i4.
		call = "<methodCall><methodName>add</methodName><params><param><value><int>4</int></value></param>"
				+ "<param><value><i4>-5</i4></value></param></params></methodCall>";
		response = new String(new HttpTransport(url).call(call.getBytes(StandardCharsets.US_ASCII)), CS);
		assertTrue(response, response.contains("<params><param><value><i4>-1</i4></value></param></params>"));
	}

	@Test
	public void httpMultiCallControlSendsOneMulticall() throws Exception {
		// Calls on this proxy are recorded and sent only when execute runs.
		IMultiCallControl<ITestService> control = VertxRpcFactory.httpMultiCallControl(RpcType.XmlRpc,
				ITestService.class, url, CS);
		ITestService batch = control.proxy();
		batch.setLevel(3);
		// While recording, each call returns the default value for its return type: 0 for int and
		// null for objects.
		assertEquals(0, batch.getLevel());
		batch.fail("second");
		assertNull(batch.describe("XYZ", null));
		// Reset just before execute, so a count of 1 covers the whole batch.
		requests.set(0);

		// Results follow call order: null for the void setLevel, 3 from the getLevel after it, the
		// fault of fail in place rather than thrown, and the decoded DeviceDescription.
		List<Object> results = control.execute();
		assertEquals(1, requests.get());
		assertEquals(4, results.size());
		assertNull(results.get(0));
		assertEquals(3, results.get(1));
		assertEquals("second", ((RpcFault) results.get(2)).getMessage());
		assertEquals("XYZ", ((DeviceDescription) results.get(3)).getAddress());
		// The recorded calls have been used up, so a second execute returns an empty list.
		assertTrue(control.execute().isEmpty());
	}

	@Test
	public void serializerOutputReadsBackThroughTheMarshaller() throws Exception {
		RpcStruct struct = new RpcStruct();
		struct.put("NAME", "Küche & Bad");
		struct.put("FLAGS", 3);
		struct.put("ON", false);
		// The struct mixes a string that needs escaping and has non-ASCII letters, an int, a
		// boolean, and an array holding an array and an empty struct.
		struct.put("CHILDREN", new Object[] { new Object[] { "a" }, new RpcStruct() });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the serializer ends the writing before the bytes are read back below.
		try (IObjectSerializer serializer = VertxRpcFactory.serializer(RpcType.XmlRpc, out, CS)) {
			serializer.writeObject(struct);
		}

		// The marshaller parses what the serializer wrote, so the two must agree on format and
		// charset.
		RpcStruct read = VertxRpcFactory.marshaller(RpcType.XmlRpc, CS).unmarshal(out.toByteArray(), RpcStruct.class);
		assertEquals(4, read.size());
		assertEquals("Küche & Bad", read.get("NAME"));
		assertEquals(3, read.get("FLAGS"));
		assertEquals(false, read.get("ON"));
		Object[] children = (Object[]) read.get("CHILDREN");
		assertArrayEquals(new Object[] { "a" }, (Object[]) children[0]);
		// An empty struct must read back as a struct equal to a new RpcStruct, not as an empty
		// array.
		assertEquals(new RpcStruct(), children[1]);
	}
}
