package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.eq3.cbcs.legacy.bidcos.rpc.IServiceApi;
import de.eq3.cbcs.legacy.bidcos.rpc.VertxRpcFactory;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcFault;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.legacy.communication.rpc.RpcType;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.VertxFixture;
import de.eq3.cbcs.util.core.ServiceProperties;

import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LegacyApiTest {
	private static final String AP = "3014F711A061A7D569A5B1C0";
	private static final String PSM = "3014F711A0001F5A4993A5F4";

	private final VertxFixture fixture = new VertxFixture();
	private IServiceApi api;
	private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

	@Before
	public void start() throws Exception {
		int port = freePort();
		Properties properties = new Properties();
		properties.setProperty("Legacy.Port", String.valueOf(port));
		ServiceProperties.init(properties);
		ShareableHMIPAccessPoint accessPoint = fixture.accessPoint(AP, "ABCDEF");
		fixture.device(accessPoint, PSM, "123456", VertxFixture.PSM);
		fixture.deploy(new LegacyApiVerticle());
		api = VertxRpcFactory.httpClient(RpcType.XmlRpc, IServiceApi.class, "http://127.0.0.1:" + port + "/", "ISO-8859-1");
	}

	@After
	public void stop() throws Exception {
		fixture.close();
	}

	@Test
	public void describesDevices() throws Exception {
		DeviceDescription[] devices = api.listDevices();
		assertTrue(devices.length > 2);
		assertEquals(PSM, devices[0].getAddress());
		assertEquals("HmIP-PSM-0106", api.getDeviceDescription(PSM).getType());
		System.out.println(api.getDeviceDescription(PSM + ":3").getType());
		RpcStruct values = api.getParamsetDescription(PSM + ":3", "VALUES");
		System.out.println(values);
		System.out.println(api.getParamsetDescription(PSM + ":3", "MASTER"));
		System.out.println(api.getParameterSetId(PSM + ":3", "VALUES"));
		System.out.println(api.getParameterSet(PSM + ":3", "VALUES", null));
		System.out.println(api.getServiceMessages().length);
		try {
			api.getDeviceDescription("NOPE");
			fail();
		} catch (RpcFault e) {
			assertEquals(-2, e.getCode());
		}
	}

	@Test
	public void callsBack() throws Exception {
		int port = freePort();
		CompletableFuture<Void> listening = new CompletableFuture<>();
		fixture.vertx.createHttpServer().requestHandler(VertxRpcFactory.rpcVertxHandler(RpcType.XmlRpc, "ISO-8859-1",
				new LegacyApiVerticle.ICallback() {
					public void event(String interfaceId, String address, String valueKey, Object value) {
						events.add(new Object[] { interfaceId, address, valueKey, value });
					}

					public void newDevices(String interfaceId, DeviceDescription[] descriptions) {
					}

					public void deleteDevices(String interfaceId, String[] addresses) {
					}
				})).listen(port, r -> listening.complete(null));
		listening.get(5, TimeUnit.SECONDS);
		api.registerCallback("http://127.0.0.1:" + port + "/", "test");
		assertTrue(api.ping("me"));
		Object[] event = events.poll(5, TimeUnit.SECONDS);
		assertEquals("[test, CENTRAL, PONG, me]", java.util.Arrays.toString(event));
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
