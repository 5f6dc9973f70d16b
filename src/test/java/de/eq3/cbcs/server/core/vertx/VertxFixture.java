/*
 * Builds the environment the verticle tests run in. It provides a fresh Vert.x instance per
 * fixture, puts access points and devices into two local shared maps under their IDs, collects
 * every message body sent to an address into a queue, and blocks until deployment and close
 * complete. Access points must be created before their devices, because device also adds each
 * device to the access point it is given. Queues must be opened before anything is deployed or
 * sent.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.DeviceTypeCatalogue;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;

import io.vertx.core.Verticle;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A Vert.x instance with the shared maps filled the way start-up fills them, and queues of the
 * messages sent to an address.
 */
public final class VertxFixture {

	public static final int PSM = 0x0106;
	public static final int SMOKE_DETECTOR = 0x0103;
	/** 1.0.0: an "old" smoke detector firmware */
	public static final int FIRMWARE = 0x010000;

	/**
	 * Loaded on first use and kept for every fixture in the JVM; the class lock in device keeps
	 * two fixtures from loading it at once.
	 */
	private static DeviceTypeCatalogue catalogue;

	public final Vertx vertx = Vertx.vertx();

	public ShareableHMIPAccessPoint accessPoint(String id, String address) {
		ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint(vertx, id);
		accessPoint.setAddress(address);
		vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints").put(id, accessPoint);
		return accessPoint;
	}

	/** Puts a device of the bundled catalogue into the device map and onto the access point. */
	public ShareableHMIPDevice device(ShareableHMIPAccessPoint accessPoint, String sgtin, String address, int typeId) throws Exception {
		synchronized (VertxFixture.class) {
			if (catalogue == null) {
				catalogue = DeviceTypeCatalogue.load(null);
			}
		}
		// Every device is looked up and created with firmware 1.0.0, so the catalogue needs an
		// entry of that type for that version.
		DeviceType type = catalogue.findDeviceType(1, typeId, FIRMWARE);
		ShareableHMIPDevice device = new ShareableHMIPDevice(sgtin, (HMIPDeviceDescription) type.getDeviceDescription(), address,
				FIRMWARE, 0, (byte) 0, ListenerMode.PERMANENT_LISTENER, type);
		vertx.sharedData().getLocalMap("devicemanagement.hmip.devices").put(sgtin, device);
		accessPoint.addExistingDevice(device, new JsonObject());
		return device;
	}

	public BlockingQueue<JsonObject> messages(String address) {
		BlockingQueue<JsonObject> queue = new LinkedBlockingQueue<>();
		// Bodies are added from the event loop and taken by the test thread; the unbounded queue
		// never refuses one.
		vertx.eventBus().<JsonObject>consumer(address, message -> queue.add(message.body()));
		return queue;
	}

	public static JsonObject next(BlockingQueue<JsonObject> queue) throws InterruptedException {
		// Turns a 5 second timeout into an assertion failure instead of returning null.
		JsonObject message = queue.poll(5, TimeUnit.SECONDS);
		if (message == null) {
			throw new AssertionError("no message");
		}
		return message;
	}

	public void deploy(Verticle verticle) throws Exception {
		CompletableFuture<String> deployed = new CompletableFuture<>();
		vertx.deployVerticle(verticle, result -> {
			if (result.succeeded()) {
				deployed.complete(result.result());
			} else {
				deployed.completeExceptionally(result.cause());
			}
		});
		// A failed deployment surfaces as an ExecutionException with its cause; more than 10
		// seconds raises a TimeoutException.
		deployed.get(10, TimeUnit.SECONDS);
	}

	public void close() throws Exception {
		CompletableFuture<Void> closed = new CompletableFuture<>();
		// Completes whether or not the close succeeded, so only the 10 second wait can fail.
		vertx.close(result -> closed.complete(null));
		closed.get(10, TimeUnit.SECONDS);
	}
}
