package de.eq3.cbcs.server.core.vertx.backendhandler;

import static de.eq3.cbcs.server.core.vertx.VertxFixture.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.VertxFixture;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.keyserver.AccessPointExchangeMetaData;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointExchangeNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The access point exchange: both access points are disconnected, the network key is re-encrypted by
 * the key server (here a tiny HTTP server on 127.0.0.1) and the devices move to the new access point.
 */
public class AccessPointExchangeTest {

	private static final String OLD_AP = "3014F711A061A7D569A5B1C0";
	private static final String NEW_AP = "3014F711A061A7D569A5B1C1";

	private VertxFixture fixture;
	private ShareableHMIPAccessPoint oldAccessPoint;
	private ShareableHMIPAccessPoint newAccessPoint;
	private BlockingQueue<JsonObject> notifications;

	@Before
	public void setUp() throws Exception {
		ServiceProperties.init();
		fixture = new VertxFixture();
		oldAccessPoint = fixture.accessPoint(OLD_AP, "ABCDEF");
		oldAccessPoint.setNwkExchangeState(AccessPointNetworkKeyExchangeState.BACKUP_DONE);
		newAccessPoint = fixture.accessPoint(NEW_AP, "123456");
		fixture.vertx.sharedData().getLocalMap("server.hmip.core.access.point.exchange.metadata").put(NEW_AP,
				new AccessPointExchangeMetaData(new byte[13], new byte[4]));
		notifications = fixture.messages("backend.notification.hmip");
	}

	@After
	public void tearDown() throws Exception {
		fixture.close();
	}

	private AccessPointExchangeNotificationDTO exchange() throws Exception {
		new AccessPointSubcommandHandler(fixture.vertx).handleAccessPointExchangeCommand("backend", 3, oldAccessPoint, newAccessPoint);
		AccessPointExchangeNotificationDTO result = new AccessPointExchangeNotificationDTO();
		result.init(next(notifications));
		assertEquals(OLD_AP, result.getAccessPointId());
		assertEquals(NEW_AP, result.getNewAccessPointId());
		assertEquals(3, result.getRequestId());
		return result;
	}

	@Test
	public void devicesMoveOnceTheKeyServerHasAnswered() throws Exception {
		ShareableHMIPDevice device = fixture.device(oldAccessPoint, "3014F711A0001F5A49A4B1D1", "1A2B3C", VertxFixture.PSM);
		BlockingQueue<JsonObject> terminated = fixture.messages("access.point.connection.terminate");
		// messages leave later, as on a clustered event bus after its subscription lookup
		fixture.vertx.eventBus().addOutboundInterceptor(context -> fixture.vertx.runOnContext(v -> context.next()));
		fixture.vertx.eventBus().<JsonObject>consumer("persistence.hmip", message -> {
			PersistenceBaseCommandDTO command = new PersistenceBaseCommandDTO();
			command.init(message.body());
			boolean load = command.getCommandType() == PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA;
			message.reply(load ? new AccessPointNetworkKeyExchangeDTO().toJson() : new JsonObject());
		});
		// the key server takes its time and answers in two chunks
		HttpServer keyServer = fixture.vertx.createHttpServer().requestHandler(request -> request.bodyHandler(body -> {
			assertEquals(NEW_AP, body.toJsonObject().getString("joiningDeviceID"));
			String reply = new JsonObject().put("jdEncNWK", "00112233445566778899AABBCCDDEEFF").put("jdEncNWKMIC", "01020304")
					.put("nonceKS", "0A0B0C0D0E0F10111213141516").encode();
			fixture.vertx.setTimer(300, first -> request.response().setChunked(true).write(reply.substring(0, 20)));
			fixture.vertx.setTimer(400, last -> request.response().end(reply.substring(20)));
		}));
		CompletableFuture<Integer> port = new CompletableFuture<>();
		keyServer.listen(0, "127.0.0.1", result -> port.complete(result.result().actualPort()));
		Properties properties = new Properties();
		properties.setProperty("KeyServer.Gateway.URL", "127.0.0.1");
		properties.setProperty("KeyServer.Gateway.Port", String.valueOf(port.get(10, TimeUnit.SECONDS)));
		properties.setProperty("KeyServer.Gateway.SSL.Enabled", "false");
		ServiceProperties.init(properties);

		assertEquals(BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_SUCCESSFULL, exchange().getNotificationType());
		assertSame(device, newAccessPoint.getDevice("1A2B3C"));
		assertNull(oldAccessPoint.getDevice("1A2B3C"));
		assertEquals(AccessPointNetworkKeyExchangeState.RESTORE_NEEDED, newAccessPoint.getNwkExchangeState());
		// one message to disconnect each of the two access points, delivered in either order
		assertEquals(new HashSet<>(Arrays.asList(OLD_AP, NEW_AP)),
				new HashSet<>(Arrays.asList(next(terminated).getString("accesspoint.id"), next(terminated).getString("accesspoint.id"))));
	}

	@Test
	public void exchangeIsRejectedWhenTheStoredNetworkKeyCannotBeLoaded() throws Exception {
		// no persistence answers the load
		assertEquals(BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED, exchange().getNotificationType());
		assertNull(fixture.vertx.sharedData().getLocalMap("server.hmip.core.access.point.blacklist").get(OLD_AP));
	}
}
