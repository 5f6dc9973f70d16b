package de.eq3.cbcs.server.core;

import static org.junit.Assert.assertNotNull;

import de.eq3.cbcs.lib.commdevice.SimulatedRadioModule;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.server.core.framehandling.FrameHandlingFixture;
import de.eq3.cbcs.server.core.framehandling.HMIPApplicationFrameDuplicationChecker;
import de.eq3.cbcs.server.core.framehandling.HMIPApplicationHandler;
import de.eq3.cbcs.server.core.framehandling.HMIPRouteManagementHandler;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * The whole server as <code>main</code> starts it, on the radio module stand-in, with its settings and data in a temp
 * dir. Use it as a rule: add settings and persisted data, then {@link #start()}; it stops everything after the test.
 */
public class ServerFixture extends ExternalResource {

	/** SGTIN of the radio module stand-in, the id of the access point */
	public static final String ACCESS_POINT_ID = "3014000000000000000A0001";

	/** the address (default IP) of the radio module stand-in */
	public static final String ACCESS_POINT_ADDRESS = "000000";

	private static final long TIMEOUT = 10;

	private final TemporaryFolder folder = new TemporaryFolder();

	private final Properties settings = new Properties();

	private HMIPServer server;

	private Vertx vertx;

	private final BlockingQueue<JsonObject> notifications = new LinkedBlockingQueue<>();

	private final BlockingQueue<String> sentFrames = new LinkedBlockingQueue<>();

	private Socket air;

	private PrintWriter airOut;

	@Override
	protected void before() throws Throwable {
		folder.create();
		settings.setProperty("Adapter.CommDevice", SimulatedRadioModule.class.getName());
		settings.setProperty("Adapter.CommDevice.ControlPort", String.valueOf(freePort()));
		settings.setProperty("Persistence.Dir", new File(folder.getRoot(), "persistence").getPath());
		settings.setProperty("Firmware.Dir", folder.newFolder("firmware").getPath());
		settings.setProperty("KeyServer.Gateway.URL", "127.0.0.1");
		settings.setProperty("KeyServer.Gateway.Port", String.valueOf(freePort()));
		settings.setProperty("KeyServer.Gateway.SSL.Enabled", "false");
		settings.setProperty("Legacy.Port", String.valueOf(freePort()));
		settings.setProperty("VirtualDevices.Rega.Url", "http://127.0.0.1:" + freePort() + "/");
		settings.setProperty("VirtualDevices.Callback.Port", String.valueOf(freePort()));
		System.setProperty("smarthome.userdata", folder.newFolder("userdata").getPath());
		settings.setProperty("Log.Log4j2.Configfile", logConfiguration().getPath());
	}

	@Override
	protected void after() {
		try {
			stop();
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		} finally {
			folder.delete();
		}
	}

	/** @return a port free on the loopback address */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/** @return the settings written to the properties file at {@link #start()}; change them before */
	public Properties settings() {
		return settings;
	}

	/** @return the folder of the persisted data (<code>Persistence.Dir</code>) */
	public File persistenceDir() {
		return new File(settings.getProperty("Persistence.Dir"));
	}

	/** Stores the JSON object under the name (collection/id) in the persisted data, as the server writes it. */
	public void store(final String name, final JsonObject json) throws IOException {
		final File file = new File(persistenceDir(), name + ".json");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), json.encode().getBytes(StandardCharsets.UTF_8));
	}

	public Vertx vertx() {
		return vertx;
	}

	public HMIPServer server() {
		return server;
	}

	/**
	 * Writes the properties file and starts the server; returns once the access point is connected and the control
	 * connection to the radio module is served.
	 */
	public void start() throws Exception {
		final File file = new File(folder.getRoot(), "hmipserver.properties");
		try (OutputStream out = new FileOutputStream(file)) {
			settings.store(out, null);
		}
		vertx = Vertx.vertx();
		vertx.eventBus().<JsonObject> consumer("backend.notification.hmip", message -> notifications.add(message.body()));
		server = new HMIPServer(vertx);
		server.start(file.getPath());
		air = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(settings.getProperty("Adapter.CommDevice.ControlPort")));
		airOut = new PrintWriter(air.getOutputStream(), true);
		final BufferedReader in = new BufferedReader(new InputStreamReader(air.getInputStream(), StandardCharsets.US_ASCII));
		final Thread reader = new Thread(() -> {
			try {
				String line;
				while ((line = in.readLine()) != null) {
					sentFrames.add(line);
				}
			} catch (final IOException e) {
				// closed
			}
		}, "air-reader");
		reader.setDaemon(true);
		reader.start();
		// the module sends what it puts on the air to this connection from now on
		awaitLog("control connection from port " + air.getLocalPort());
	}

	/** Stops the server and starts it again on the same settings and data. */
	public void restart() throws Exception {
		stop();
		start();
	}

	/**
	 * Stops the server, if started, and clears the static state of the frame handlers and the settings.
	 */
	public void stop() throws Exception {
		if (air != null) {
			air.close();
			air = null;
		}
		if (server != null) {
			server.stop();
			server = null;
		}
		notifications.clear();
		sentFrames.clear();
		setStatic(HMIPApplicationHandler.class, "duplicationChecker", new HMIPApplicationFrameDuplicationChecker());
		((Map<?, ?>) getStatic(HMIPRouteManagementHandler.class, "pendingRoutingTableRequests")).clear();
		ServiceProperties.init(new Properties());
	}

	/** Sends a frame over the air to the access point, as the device that sends it; secured frames get a MIC. */
	public void receive(final IHomeMaticIPFrame frame) throws Exception {
		receive(ByteArrayUtils.getHexString(FrameHandlingFixture.raw(frame)));
	}

	/** Writes a line to the control port of the radio module: a hex frame [rssi] or "DC percent". */
	public void receive(final String line) {
		airOut.println(line);
	}

	/** @return the backend commands sent from now on */
	public BlockingQueue<JsonObject> commands() {
		final BlockingQueue<JsonObject> commands = new LinkedBlockingQueue<>();
		vertx.eventBus().addOutboundInterceptor(context -> {
			if ("backend.command.hmip".equals(context.message().address())) {
				commands.add((JsonObject) context.message().body());
			}
			context.next();
		});
		return commands;
	}

	/** @return the next frame the radio module sent, as hex */
	public String nextSentFrame() throws InterruptedException {
		final String frame = sentFrames.poll(TIMEOUT, TimeUnit.SECONDS);
		assertNotNull("no frame sent", frame);
		return frame;
	}

	/**
	 * @return the next frame the radio module sent, as the device receives it: with the security number and integrity
	 *         code (zeros) the module adds to a secured frame
	 */
	public IHomeMaticIPFrame nextSentHomeMaticIPFrame() throws Exception {
		final byte[] sent = ByteArrayUtils.getBytes(nextSentFrame());
		final int security = (sent[0] & 0x30) >> 4;
		final int added = security == 0 ? 0 : security == 1 ? 8 : 12;
		final byte[] received = new byte[sent.length + added];
		System.arraycopy(sent, 0, received, 0, 9);
		System.arraycopy(sent, 9, received, 9 + added, sent.length - 9);
		return HomeMaticIPFrameFactory.parseFrameData(received);
	}

	/** @return the next backend notification of that type, the others before it are dropped */
	public JsonObject notification(final BackendNotificationType type) throws InterruptedException {
		return notification(json -> json.getInteger("notification.type") == type.getValue(), type.name());
	}

	/** @return the next backend notification that matches, the others before it are dropped */
	public JsonObject notification(final Predicate<JsonObject> matches, final String what) throws InterruptedException {
		final long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(TIMEOUT);
		while (System.currentTimeMillis() < end) {
			final JsonObject notification = notifications.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			if (notification != null && matches.test(notification)) {
				return notification;
			}
		}
		throw new AssertionError("no notification " + what);
	}

	/** @return the log written so far */
	public String log() throws IOException {
		final File log = new File(folder.getRoot(), "server.log");
		return log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** Waits until the log holds the text. */
	public void awaitLog(final String text) throws Exception {
		final long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(TIMEOUT);
		while (!log().contains(text)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("not logged: " + text);
			}
			Thread.sleep(50);
		}
	}

	private File logConfiguration() throws IOException {
		final File config = folder.newFile("log4j2.xml");
		final String log = new File(folder.getRoot(), "server.log").getPath();
		Files.write(config.toPath(), ("<Configuration><Appenders><File name=\"file\" fileName=\"" + log
				+ "\" immediateFlush=\"true\"><PatternLayout pattern=\"%p %c{1} %m%n\"/></File></Appenders><Loggers>"
				+ "<Root level=\"info\"><AppenderRef ref=\"file\"/></Root></Loggers></Configuration>").getBytes(StandardCharsets.UTF_8));
		return config;
	}

	private static Object getStatic(final Class<?> type, final String name) throws Exception {
		final Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static void setStatic(final Class<?> type, final String name, final Object value) throws Exception {
		final Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
