/*
 * Stands in for the radio module (the access point's coprocessor) on its serial link: an ICommDevice that answers
 * the commands of the TRX adapter library, in the module's message layout, from the state the commands set.
 * Its loopback control port (setting Adapter.CommDevice.ControlPort) plays the air: a line "<hex frame> [rssi]"
 * arrives as a received radio frame, a line "DC <percent>" sets the duty cycle used and sends a duty-cycle
 * event, a line "SILENT <address>" makes the device of that address stop answering (frames to it get no reply), and
 * every frame the module sends goes out to the connected clients as a hex line.
 * The inclusion data for the key server, the adapter MIC and the network key backup (GET_ENC_NWK, SET_ENC_NWK) are
 * computed with the module's key (standin.keyserver.DeviceKeys). The module's events go to the access point that last
 * wrote to it.
 */
package de.eq3.cbcs.lib.commdevice;

import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.CommonCommand;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.HMIPStackCommand;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.SubsystemType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.TRXAdapterCommand;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import standin.keyserver.DeviceKeys;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

public class SimulatedRadioModule implements ICommDevice, AutoCloseable {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(SimulatedRadioModule.class);

	// the module's own identity
	private static final byte[] SGTIN = ByteArrayUtils.getBytes("3014000000000000000A0001");
	private static final byte[] APPLICATION_VERSION = { 2, 8, 6 };
	private static final byte[] BOOTLOADER_VERSION = { 1, 0, (byte) 200 };
	private static final byte MCU_TYPE_CC1310 = 4;

	private static final byte DEFAULT_RSSI = -60;
	private static final byte ACK = 1;
	private static final byte ERROR = 0;
	private static final byte NO_REPLY = 4;
	private static final byte DUTY_CYCLE = 6;

	/** set command and the get command that reads the value back, as (subsystem << 8 | command) */
	private static final int[][] SETTINGS = { { 0x200, 0x201 }, { 0x208, 0x20A }, { 0x20B, 0x20C }, { 0x20D, 0x20E },
			{ 0x1D1, 0x1D2 } };

	private static final byte[] KEY = DeviceKeys.key(SGTIN);

	private final SecureRandom random = new SecureRandom();

	private final ExecutorService executor = Executors.newSingleThreadExecutor(SimulatedRadioModule::daemon);

	private final List<PrintWriter> air = new CopyOnWriteArrayList<>();

	private volatile BiConsumer<String, ByteBuffer> receiver;

	private ServerSocket server;

	// state below is used on the executor thread only
	private String accessPoint;

	private final Map<Integer, byte[]> values = new HashMap<>();

	private final Map<String, byte[]> linkPartners = new LinkedHashMap<>();

	private final Set<String> listenerAddresses = new LinkedHashSet<>();

	private final List<byte[]> firmwarePages = new ArrayList<>();

	private final Set<String> silentAddresses = new LinkedHashSet<>();

	private boolean bootloaderMode;

	private byte[] networkKey = new byte[16];

	private boolean otauInterval;

	/** duty cycle used and its limit, in half percent */
	private int dutyCycle;

	private int dutyCycleLimit;

	public SimulatedRadioModule() throws IOException {
		factoryReset();
		if (ServiceProperties.has("Adapter.CommDevice.ControlPort")) {
			server = new ServerSocket(ServiceProperties.getInt("Adapter.CommDevice.ControlPort", 0), 5,
					InetAddress.getLoopbackAddress());
			daemon(() -> {
				try {
					while (true) {
						Socket socket = server.accept();
						daemon(() -> serve(socket)).start();
					}
				} catch (IOException e) {
					logger.debug("control port closed", e);
				}
			}).start();
		}
	}

	/** Closes the control port and its connections. */
	@Override
	public void close() throws IOException {
		if (server != null) {
			server.close();
		}
		for (PrintWriter client : air) {
			client.close();
		}
	}

	@Override
	public void write(String accessPointId, ByteBuffer message) {
		byte[] bytes = new byte[message.remaining()];
		message.duplicate().get(bytes);
		executor.execute(() -> handle(accessPointId, bytes));
	}

	@Override
	public void setReceiver(BiConsumer<String, ByteBuffer> receiver) {
		this.receiver = receiver;
	}

	/**
	 * @return the update frames written in bootloader mode, in order
	 */
	public List<byte[]> getFirmwarePages() {
		return firmwarePages;
	}

	private static Thread daemon(Runnable runnable) {
		Thread thread = new Thread(runnable, "radio-module");
		thread.setDaemon(true);
		return thread;
	}

	private void serve(Socket socket) {
		PrintWriter out = null;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII))) {
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII), true);
			air.add(out);
			logger.info("control connection from port {}", socket.getPort());
			String line;
			while ((line = in.readLine()) != null) {
				String[] words = line.trim().split("\\s+");
				executor.execute(() -> control(words));
			}
		} catch (IOException e) {
			logger.debug("control connection closed", e);
		} finally {
			air.remove(out);
		}
	}

	private void control(String[] words) {
		try {
			if ("DC".equalsIgnoreCase(words[0])) {
				int used = Math.max(0, Math.min(200, Math.round(Float.parseFloat(words[1]) * 2)));
				byte falling = (byte) (used < dutyCycle ? 1 : 0);
				dutyCycle = used;
				toAll(SubsystemType.TRXADAPTER, TRXAdapterCommand.DUTY_CYCLE_EVNET, (byte) used, falling);
			} else if ("SILENT".equalsIgnoreCase(words[0])) {
				silentAddresses.add(words[1].toUpperCase());
			} else if (!words[0].isEmpty()) {
				byte[] frame = ByteArrayUtils.getBytes(words[0]);
				byte rssi = words.length > 1 ? Byte.parseByte(words[1]) : DEFAULT_RSSI;
				toAll(SubsystemType.HMIP_STACK, HMIPStackCommand.RECEIVED_EVENT, concat(new byte[] { rssi }, frame));
			}
		} catch (RuntimeException e) {
			logger.warn("control line not understood: " + String.join(" ", words), e);
		}
	}

	private void toAll(byte subsystem, byte event, byte... data) {
		if (accessPoint != null) {
			send(accessPoint, concat(new byte[] { subsystem, 0, event }, data));
		}
	}

	private void send(String accessPointId, byte[] message) {
		BiConsumer<String, ByteBuffer> current = receiver;
		if (current != null) {
			current.accept(accessPointId, ByteBuffer.wrap(message));
		}
	}

	private void handle(String accessPointId, byte[] message) {
		if (message.length < 3) {
			logger.warn("AP {}: message too short", accessPointId);
			return;
		}
		accessPoint = accessPointId;
		byte subsystem = message[0];
		byte command = message[2];
		byte[] data = Arrays.copyOfRange(message, 3, message.length);
		byte[] result = answer(accessPointId, subsystem, command, data);
		byte response = subsystem == SubsystemType.HMIP_STACK ? HMIPStackCommand.RESPONSE
				: subsystem == SubsystemType.COMMON ? CommonCommand.RESPONSE
						: subsystem == SubsystemType.LOW_LEVEL_MAC_WIRED ? 1 : TRXAdapterCommand.RESPONSE;
		send(accessPointId, concat(new byte[] { subsystem, message[1], response }, result));
	}

	/**
	 * @return the status and the data of the response
	 */
	private byte[] answer(String accessPointId, byte subsystem, byte command, byte[] data) {
		int key = (subsystem & 0xFF) << 8 | command & 0xFF;
		for (int[] setting : SETTINGS) {
			if (key == setting[0] && data.length > 0) {
				values.put(setting[1], data);
				return status(ACK);
			} else if (key == setting[1]) {
				return values.containsKey(key) ? status(ACK, values.get(key)) : status(ERROR);
			}
		}
		switch (subsystem) {
		case SubsystemType.COMMON:
			return common(accessPointId, command);
		case SubsystemType.BOOTLOADER:
			if (bootloaderMode && command == 2) {
				return status(ACK, BOOTLOADER_VERSION);
			} else if (bootloaderMode && command == 5 && data.length > 0) {
				firmwarePages.add(data);
				return status(ACK);
			}
			return status(ERROR);
		case SubsystemType.TRXADAPTER:
			return trxAdapter(command, data);
		case SubsystemType.HMIP_STACK:
			return hmipStack(accessPointId, command, data);
		case SubsystemType.LOW_LEVEL_MAC_WIRED:
			// the wire is not simulated: what is sent reaches no one
			return status(command == 6 ? ACK : ERROR);
		default:
			return status(ERROR);
		}
	}

	private byte[] common(String accessPointId, byte command) {
		switch (command) {
		case CommonCommand.GET_IDENTIFY:
			return status(ACK, identify());
		case CommonCommand.GET_SGTIN:
			return status(ACK, SGTIN);
		case CommonCommand.START_BOOTLOADER:
		case CommonCommand.START_APPLICATION:
			bootloaderMode = command == CommonCommand.START_BOOTLOADER;
			// the module restarts and says what runs now, after the response
			executor.execute(() -> send(accessPointId,
					concat(new byte[] { SubsystemType.COMMON, 0, CommonCommand.IDENTIFY_EVENT }, identify())));
			return status(ACK);
		default:
			return status((byte) 3);
		}
	}

	private byte[] identify() {
		return (bootloaderMode ? CommonCommand.identifyStringBootloader : CommonCommand.identifyStringApplication)
				.getBytes(StandardCharsets.US_ASCII);
	}

	private byte[] trxAdapter(byte command, byte[] data) {
		switch (command) {
		case TRXAdapterCommand.GET_VERSION:
			return status(ACK, APPLICATION_VERSION);
		case TRXAdapterCommand.GET_MCU_TYPE:
			return status(ACK, MCU_TYPE_CC1310);
		case TRXAdapterCommand.GET_DUTY_CYCLE:
			return status(ACK, (byte) dutyCycle);
		case TRXAdapterCommand.SET_DUTY_CYCLE_LIMIT:
			dutyCycleLimit = data.length == 1 ? data[0] & 0xFF : dutyCycleLimit;
			return status(data.length == 1 ? ACK : (byte) 3);
		case TRXAdapterCommand.FACTORY_RESET:
			factoryReset();
			return status(ACK);
		default:
			return status((byte) 3);
		}
	}

	private byte[] hmipStack(String accessPointId, byte command, byte[] data) {
		switch (command) {
		case HMIPStackCommand.SEND_PROTOCOL_FRAME:
			return transmit(data, 0);
		case HMIPStackCommand.SEND_ON_OTAU_INTERVAL:
			if (data.length < 3) {
				return status((byte) 10);
			}
			otauInterval |= data[0] == 1;
			byte[] sent = otauInterval ? transmit(data, 1) : status(ERROR);
			executor.execute(() -> send(accessPointId, new byte[] { SubsystemType.HMIP_STACK, 0,
					HMIPStackCommand.OTAU_INTERVAL_RESPONSE, sent[0] }));
			return status(ACK);
		case HMIPStackCommand.CANCEL_OTAU_INTERVAL:
			otauInterval = false;
			return status(ACK);
		case HMIPStackCommand.ADD_LINK_PARTNER:
			if (data.length != 7) {
				return status((byte) 10);
			}
			linkPartners.put(ByteArrayUtils.getHexString(Arrays.copyOf(data, 3)), data);
			return status(ACK);
		case HMIPStackCommand.REMOVE_LINK_PARTNER:
			// a real module keeps its link partners across server restarts, this one starts empty: a partner it doesn't
			// know may have been added before the start, it is gone afterwards either way
			linkPartners.remove(ByteArrayUtils.getHexString(data));
			return status(ACK);
		case HMIPStackCommand.GET_LINK_PARTNER_LIST:
			return status(ACK, ByteArrayUtils.getBytes(String.join("", linkPartners.keySet())));
		case HMIPStackCommand.ADD_LISTENER_ADDRESS:
			listenerAddresses.add(ByteArrayUtils.getHexString(data));
			return status(ACK);
		case HMIPStackCommand.REMOVE_LISTENER_ADDRESS:
			return status(listenerAddresses.remove(ByteArrayUtils.getHexString(data)) ? ACK : ERROR);
		case HMIPStackCommand.GET_INCLUSION_DATA:
			if (data.length != 24) {
				return status((byte) 10);
			}
			// encrypted network key and MIC, one time key MIC, AP nonce, AP one time key
			byte[] nonce = nonce(4);
			byte[] otk = nonce(8);
			byte[] encryptedKey = DeviceKeys.crypt(KEY, nonce, networkKey);
			return status(ACK, join(encryptedKey, DeviceKeys.mic(KEY, encryptedKey),
					DeviceKeys.mic(KEY, Arrays.copyOfRange(data, 16, 24), otk), nonce, otk));
		case HMIPStackCommand.GET_ADAPTER_MIC:
			byte[] adapterNonce = nonce(13);
			return status(ACK, join(DeviceKeys.mic(KEY, SGTIN, adapterNonce), adapterNonce));
		case HMIPStackCommand.GET_ENC_NWK:
			// the network key encrypted with the module's key, its MIC, the MIC of the key itself, nonces, a one time key
			byte[] keyNonce = nonce(13);
			byte[] backupNonce = nonce(13);
			byte[] backup = DeviceKeys.crypt(KEY, backupNonce, networkKey);
			return status(ACK, join(backup, DeviceKeys.mic(KEY, backup), DeviceKeys.mic(KEY, networkKey, keyNonce), keyNonce,
					backupNonce, nonce(16)));
		case HMIPStackCommand.SET_ENC_NWK:
			// taken if encrypted with the module's key
			if (data.length != 66 || !Arrays.equals(Arrays.copyOfRange(data, 16, 20), DeviceKeys.mic(KEY, Arrays.copyOf(data, 16)))) {
				return status(ERROR);
			}
			networkKey = DeviceKeys.crypt(KEY, Arrays.copyOfRange(data, 37, 50), Arrays.copyOf(data, 16));
			return status(ACK);
		default:
			return status(ERROR);
		}
	}

	/**
	 * Sends [burst mode][frame] from the offset, if the duty cycle allows.
	 */
	private byte[] transmit(byte[] data, int offset) {
		if (data.length < offset + 2 || (data[offset] != 0 && data[offset] != 1 && data[offset] != 3)) {
			return status((byte) 10);
		} else if (dutyCycle >= dutyCycleLimit) {
			return status(DUTY_CYCLE);
		} else if (data.length >= offset + 10
				&& silentAddresses.contains(ByteArrayUtils.getHexString(Arrays.copyOfRange(data, offset + 7, offset + 10)))) {
			return status(NO_REPLY);
		}
		String frame = ByteArrayUtils.getHexString(Arrays.copyOfRange(data, offset + 1, data.length));
		// on the air after the module's answers to the command, as the device's reply comes after them
		executor.execute(() -> air.forEach(client -> client.println(frame)));
		return status(ACK);
	}

	private void factoryReset() {
		values.clear();
		values.put(0x201, new byte[3]);
		linkPartners.clear();
		listenerAddresses.clear();
		otauInterval = false;
		dutyCycleLimit = 200;
		random.nextBytes(networkKey);
	}

	private byte[] nonce(int length) {
		byte[] nonce = new byte[length];
		random.nextBytes(nonce);
		return nonce;
	}

	private static byte[] status(byte status, byte... data) {
		return concat(new byte[] { status }, data);
	}

	private static byte[] join(byte[]... parts) {
		byte[] all = {};
		for (byte[] part : parts) {
			all = concat(all, part);
		}
		return all;
	}

	private static byte[] concat(byte[] head, byte[] tail) {
		byte[] all = Arrays.copyOf(head, head.length + tail.length);
		System.arraycopy(tail, 0, all, head.length, tail.length);
		return all;
	}
}
