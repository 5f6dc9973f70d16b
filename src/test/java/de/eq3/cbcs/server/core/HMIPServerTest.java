package de.eq3.cbcs.server.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.json.JsonObject;

import org.junit.Rule;
import org.junit.Test;

public class HMIPServerTest {

	@Rule
	public ServerFixture fixture = new ServerFixture();

	private ShareableHMIPAccessPoint accessPoint() {
		return fixture.vertx().sharedData().<String, ShareableHMIPAccessPoint> getLocalMap("devicemanagement.hmip.accesspoints")
				.get(ServerFixture.ACCESS_POINT_ID);
	}

	@Test
	public void startConnectsTheAccessPointOfTheRadioModule() throws Exception {
		fixture.start();

		JsonObject connected = fixture.notification(BackendNotificationType.ACCESS_POINT_CONNECTED);
		assertEquals(ServerFixture.ACCESS_POINT_ID, connected.getString("accesspoint.id"));
		assertTrue(accessPoint().isConnected());
		assertEquals(ServerFixture.ACCESS_POINT_ADDRESS, accessPoint().getAddress());
		fixture.awaitLog("ACCESS_POINT_CONNECTED");
	}
}
