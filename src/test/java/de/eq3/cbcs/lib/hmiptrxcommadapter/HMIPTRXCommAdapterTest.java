/*
 * Tests HMIPTRXCommAdapter against SimulatedRadioModule. The adapter sends commands to the module
 * and reports answers and unprompted events through listeners. openModule picks a free loopback
 * port for the module's control socket, puts it in ServiceProperties and connects an adapter.
 * connect registers listeners that put responses into one queue and events, as strings, into
 * another, and response, ack and event poll these queues with a five-second limit. Tests that act
 * as the module's other side open a socket to the control port and write lines to it, such as a
 * duty cycle or a received frame with its signal strength.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.lib.commdevice.SimulatedRadioModule;
import de.eq3.cbcs.lib.communicationadapter.BurstMode;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.CommunicationData;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.HMIPStack;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;

public class HMIPTRXCommAdapterTest {

	/**
	 * The access point id passed to connect. It begins every frame string and every OTAU event
	 * string.
	 */
	private static final String AP = "AP-1";

	/** an HmIP frame as a device sends it: MAC header with security number and MIC, then the payload */
	private static final String RECEIVED = "1280A1B2C30000010000002A1122334402051F";

	/**
	 * Frame bytes the adapter sends. The module writes them back as one hex line on the control
	 * socket.
	 */
	private static final String SENT = "1200000001A1B2C30102";

	private final Properties settings = new Properties();

	/**
	 * Responses queue in arrival order, and the tests take one for each command they issue.
	 */
	private final BlockingQueue<HMIPTRXCommAdapterResponse> responses = new LinkedBlockingQueue<>();

	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

	private int controlPort;

	private SimulatedRadioModule module;

	private HMIPTRXCommAdapter adapter;

	private CommunicationData commData;

	@Before
	public void openModule() throws Exception {
		// Binding to port 0 and closing again reserves nothing; it only finds a port that was free
		// a moment ago, for the module to listen on.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			controlPort = free.getLocalPort();
		}
		settings.setProperty("Adapter.CommDevice", SimulatedRadioModule.class.getName());
		settings.setProperty("Adapter.CommDevice.ControlPort", String.valueOf(controlPort));
		ServiceProperties.init(settings);
		module = new SimulatedRadioModule();
		connect(new HMIPTRXCommAdapter(module));
	}

	private void connect(HMIPTRXCommAdapter newAdapter) {
		adapter = newAdapter;
		adapter.addResponseListener(responses::add);
		adapter.addIdentifyListener((sender, identify) -> events.add(sender + " " + identify));
		adapter.addDutyCycleEventListener((dutyCycle, rising) -> events.add(dutyCycle + (rising ? " rising" : " falling")));
		adapter.addProtocolFrameReceivedListener((sender, e) -> events.add(e.getAccessPointId() + " "
				+ ByteArrayUtils.getHexString(e.getFrame().getData()) + " " + e.getFrame().getRssi()));
		adapter.addOtauResponseListener(e -> events.add(e.getAccessPointId() + " " + e.getResponseType()));
		// Every later command takes the CommunicationData returned here. Its transaction id comes
		// back in the responses.
		commData = adapter.connect(AP);
	}

	private HMIPTRXCommAdapterResponse response(HMIPTRXResponseType type) throws InterruptedException {
		// Fails the test if no response arrives within five seconds or if its type differs.
		HMIPTRXCommAdapterResponse response = responses.poll(5, SECONDS);
		assertNotNull("no response", response);
		assertEquals(type, response.getResponsetype());
		return response;
	}

	private Object ack() throws InterruptedException {
		HMIPTRXCommAdapterResponse response = response(HMIPTRXResponseType.ACK);
		// An ACK must also report success. What the returned data holds depends on the command.
		assertTrue(response.isCommandSuccess());
		return response.getResponsedata();
	}

	private String event() throws InterruptedException {
		String event = events.poll(5, SECONDS);
		assertNotNull("no event", event);
		return event;
	}

	@Test
	public void moduleOpenedFromSettingsTellsIdentifySgtinAndVersions() throws Exception {
		// With the control port removed, open finds the module through the remaining
		// Adapter.CommDevice setting.
		settings.remove("Adapter.CommDevice.ControlPort");
		ServiceProperties.init(settings);
		connect(HMIPTRXCommAdapter.open());
		// This id must come back on the MCU type answer.
		commData.setTransactionID(42);

		adapter.getCommonSubsystem().getIdentify(commData);
		assertEquals("HMIP_TRX_App", ack());
		adapter.getCommonSubsystem().getSGTIN(commData);
		// The SGTIN answer is raw bytes and is compared as hex.
		assertEquals("3014000000000000000A0001", ByteArrayUtils.getHexString((byte[]) ack()));
		adapter.getTRXAdapter().getVersion(commData);
		assertArrayEquals(new String[] { "2.8.6" }, (String[]) ack());
		adapter.getTRXAdapter().getMCUType(commData);
		HMIPTRXCommAdapterResponse response = response(HMIPTRXResponseType.ACK);
		assertEquals("CC1310", response.getResponsedata());
		assertEquals(42, response.getTransactionId());
	}

	@Test
	public void defaultIpAndLinkPartnersStayUntilFactoryReset() throws Exception {
		HMIPStack stack = adapter.getHMIPStack();
		// getDefaultIP returns what setDefaultIP wrote until factoryReset sets it back to 0.
		stack.setDefaultIP(0x12AB34, commData);
		ack();
		stack.getDefaultIP(commData);
		assertEquals(0x12AB34, ack());
		// Two partners are added and the first is removed, so the list holds only 0x00F1A3, as
		// three big-endian bytes.
		stack.addLinkPartner(0x00F1A2, (byte) 1, 0, commData);
		ack();
		stack.addLinkPartner(0x00F1A3, (byte) 1, 0x12AB34, commData);
		ack();
		stack.removeLinkPartner(0x00F1A2, commData);
		ack();
		stack.getLinkPartnerList(commData);
		assertArrayEquals(new byte[][] { { 0, (byte) 0xF1, (byte) 0xA3 } }, (byte[][]) ack());

		// factoryReset clears both the default IP and the partner list.
		adapter.getTRXAdapter().factoryReset(commData);
		ack();
		stack.getDefaultIP(commData);
		assertEquals(0, ack());
		stack.getLinkPartnerList(commData);
		assertEquals(0, ((byte[][]) ack()).length);
	}

	@Test
	public void dutyCycleIsReportedAndLimitsSending() throws Exception {
		try (Socket control = new Socket(InetAddress.getLoopbackAddress(), controlPort)) {
			PrintWriter toModule = new PrintWriter(control.getOutputStream(), true);
			adapter.getTRXAdapter().getDutyCycle(commData);
			// No duty cycle has been reported yet, so the first reading is 0.
			assertEquals(0f, ack());

			// A DC line on the control socket sets the module's duty cycle. The adapter raises a
			// rising event, and the next reading gives 40.5.
			toModule.println("DC 40.5");
			assertEquals("40.5 rising", event());
			adapter.getTRXAdapter().getDutyCycle(commData);
			assertEquals(40.5f, ack());

			// Once the limit is set, sending a frame answers with a DUTY_CYCLE response instead of
			// an ACK.
			adapter.getTRXAdapter().setDutyCycleLimit((byte) 80, commData);
			ack();
			adapter.getHMIPStack().sendProtocolFrame(BurstMode.Normal, ByteArrayUtils.getBytes(SENT), commData);
			response(HMIPTRXResponseType.DUTY_CYCLE);
		}
	}

	@Test
	public void framesGoBothWaysOverTheAir() throws Exception {
		try (Socket air = new Socket(InetAddress.getLoopbackAddress(), controlPort)) {
			PrintWriter toModule = new PrintWriter(air.getOutputStream(), true);
			BufferedReader fromModule = new BufferedReader(new InputStreamReader(air.getInputStream()));
			HMIPStack stack = adapter.getHMIPStack();
			stack.cancelOtauInterval(commData);
			ack();

			// A received frame is written as hex followed by its RSSI. The listener reports it
			// with the access point id in front.
			toModule.println(RECEIVED + " -70");
			assertEquals(AP + " " + RECEIVED + " -70", event());

			stack.sendProtocolFrame(BurstMode.TrippleBurst, ByteArrayUtils.getBytes(SENT), commData);
			// Sending acknowledges with no data, and the module writes the same bytes as one hex
			// line to the socket.
			assertNull(ack());
			assertEquals(SENT, fromModule.readLine());

			stack.sendOnOtauInterval(true, BurstMode.Burst, ByteArrayUtils.getBytes(SENT), commData);
			ack();
			// Sending on the OTAU interval also raises an OTAU event of type ACK.
			assertEquals(AP + " ACK", event());
		}
	}

	@Test
	public void bootloaderWritesModuleFirmwarePageByPage() throws Exception {
		// Entering the bootloader raises an identify event with the bootloader's name, and
		// StartApplication below switches back to the application's name.
		adapter.getCommonSubsystem().startBootloader(commData);
		ack();
		assertEquals(AP + " HMIP_TRX_Bl", event());
		adapter.getBootloader().getVersion(commData);
		assertEquals("1.0.200", ack());

		// 700 bytes from a fixed seed, sent in 300-byte pages: 300, 300 and a last page of 100.
		byte[] image = new byte[700];
		new Random(7).nextBytes(image);
		for (int page = 0; page < image.length; page += 300) {
			byte[] data = Arrays.copyOfRange(image, page, Math.min(page + 300, image.length));
			adapter.getBootloader().sendUpdateFrame(ByteBuffer.wrap(data), commData);
			ack();
		}
		adapter.getCommonSubsystem().StartApplication(commData);
		ack();
		assertEquals(AP + " HMIP_TRX_App", event());

		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// The module keeps each page it was sent, and joined in order they must equal the image.
		for (byte[] page : module.getFirmwarePages()) {
			written.write(page);
		}
		assertArrayEquals(image, written.toByteArray());
	}
}
