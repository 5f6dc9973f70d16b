package de.eq3.cbcs.server.core.vertx.backendhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.AnswerType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationFrameType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionCommandFrame;
import de.eq3.cbcs.protocol.hmip.application.StatusData;
import de.eq3.cbcs.protocol.hmip.application.StatusDataType;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationData;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ResponseConfigurationDataFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementCommandType;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementHeader;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableResponseFrame;
import de.eq3.cbcs.server.core.ServerFixture;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.BaseCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesDeviantAddressCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.ICommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;

/**
 * The backend commands on <code>backend.command.hmip</code>, from the start of the server on the radio module
 * stand-in: the frames they send, the device's answers over the air and the notifications.
 */
public class BackendCommandsTest {

	private static final String AP = ServerFixture.ACCESS_POINT_ID;
	private static final String PSM = "3014F711A0000000000000A1";
	private static final String PSM_ADDRESS = "1A2B3C";
	private static final String PDT = "3014F711A0000000000000A2";
	private static final String PDT_ADDRESS = "1A2B3D";
	private static final String SD = "3014F711A0000000000000A3";
	private static final String VALUES = "device.parameters.channel.values";

	@Rule
	public ServerFixture server = new ServerFixture();

	private int requestId;

	/** Persists an included device of the catalogue on the access point of the stand-in. */
	private void device(String id, String address, int deviceType, ListenerMode listenerMode) throws Exception {
		write("accesspoints", AP, new JsonObject().put("accessPointId", AP).put("address", ServerFixture.ACCESS_POINT_ADDRESS));
		write("devices", id, new JsonObject().put("deviceId", id).put("accessPointId", AP).put("deviceAddress", address)
				.put("deviceType", deviceType).put("deviceManufacturer", 1).put("firmwareVersion", 0x010000).put("securityCounter", 0)
				.put("listenerMode", listenerMode.getValue()).put("inclusionState", InclusionState.INCLUDED.getValue()));
	}

	private void write(String collection, String id, JsonObject json) throws Exception {
		File file = new File(new File(server.persistenceDir(), collection), id + ".json");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), json.encode().getBytes(StandardCharsets.UTF_8));
	}

	/** Sends the command; @return its request ID */
	private int command(ICommandDTO command) {
		command.setRequestId(++requestId);
		server.vertx().eventBus().send("backend.command.hmip", command.toJson());
		return requestId;
	}

	private JsonObject answer(int request, BackendNotificationType type) throws Exception {
		return server.notification(json -> json.getInteger("request.id") == request && json.getInteger("notification.type") == type.getValue(),
				type + " to request " + request);
	}

	private JsonObject values(String device, int channel, BackendNotificationType type) throws Exception {
		return server.notification(json -> json.getInteger("notification.type") == type.getValue() && device.equals(json.getString("device.id"))
				&& json.getInteger("device.channel") == channel, type + " of " + device + ":" + channel).getJsonObject(VALUES);
	}

	/** @return the next frame the radio module sent that awaits an answer (the server's own ACKs are skipped) */
	private IHomeMaticIPFrame request() throws Exception {
		while (true) {
			byte[] raw = ByteArrayUtils.getBytes(server.nextSentFrame().split(" ")[0]);
			// as received: with security number and MIC
			byte[] secured = new byte[raw.length + 8];
			System.arraycopy(raw, 0, secured, 0, 9);
			System.arraycopy(raw, 9, secured, 17, raw.length - 9);
			IHomeMaticIPFrame frame = HomeMaticIPFrameFactory.parseFrameData(secured);
			if (!(frame.getHeader() instanceof ApplicationHeader) || ((ApplicationHeader) frame.getHeader()).isApplicationResponseRequested()
					|| frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_ANSWER) {
				return frame;
			}
		}
	}

	private static byte sequence(IHomeMaticIPFrame frame) {
		return ((ApplicationHeader) frame.getHeader()).getApplicationSequencenumber();
	}

	private static byte[] address(String hex) {
		return ByteArrayUtils.getBytes(hex);
	}

	/** The device acknowledges the frame. */
	private void ack(IHomeMaticIPFrame frame) throws Exception {
		server.receive(HomeMaticIPFrameFactory.createAnswer(frame.getHeader().getIpDestination(), address(ServerFixture.ACCESS_POINT_ADDRESS),
				false, sequence(frame), false, AnswerType.ACK));
	}

	/** The device sends the level of a channel; with <code>answered</code> as the acknowledgement of that frame. */
	private void level(String address, int channel, int level, IHomeMaticIPFrame answered, boolean responseRequested) throws Exception {
		StatusFrame status = new StatusFrame(new ApplicationHeader(address(address), address(ServerFixture.ACCESS_POINT_ADDRESS),
				responseRequested, false, ApplicationFrameType.STATUS, answered != null ? sequence(answered) : (byte) 0x55));
		status.setPiggybackAppACK(answered != null);
		status.getStatusData().add(new StatusData((byte) channel, StatusDataType.LEVEL, 1, new byte[] { (byte) level }));
		server.receive(status);
	}

	@Test
	public void switchesDimsAndReadsValues() throws Exception {
		device(PSM, PSM_ADDRESS, 0x0106, ListenerMode.PERMANENT_LISTENER);
		device(PDT, PDT_ADDRESS, 0x0112, ListenerMode.PERMANENT_LISTENER);
		device(SD, "1A2B3E", 0x0103, ListenerMode.CYCLIC_LISTENER);
		server.start();

		for (boolean on : new boolean[] { true, false }) {
			int request = command(new DeviceChannelValuesCommandDTO(AP, PSM, 3, "test", 0, BackendCommandType.DEVICE_VALUE_SET,
					Collections.singletonMap("STATE", on)));
			DirectExecutionCommandFrame frame = (DirectExecutionCommandFrame) request();
			assertEquals(PSM_ADDRESS, ByteArrayUtils.getHexString(frame.getHeader().getIpDestination()));
			assertEquals(3, frame.getChannelNumber());
			assertEquals(on ? 200 : 0, frame.getLevel() & 0xFF);
			level(PSM_ADDRESS, 3, frame.getLevel(), frame, false);
			answer(request, BackendNotificationType.RESPONSE_ACK);
			assertEquals(on, values(PSM, 3, BackendNotificationType.RECEIVED_STATUS_DATA).getBoolean("STATE"));
		}

		JsonObject dim = new JsonObject().put("LEVEL", 0.5).put("RAMP_TIME", 2.5);
		int request = command(new DeviceChannelValuesCommandDTO(AP, PDT, 4, "test", 0, BackendCommandType.DEVICE_VALUE_SET, dim.getMap()));
		DirectExecutionCommandFrame frame = (DirectExecutionCommandFrame) request();
		assertEquals(100, frame.getLevel());
		assertEquals("0019", ByteArrayUtils.getHexString(frame.getTimeSpan().getSerialData()));
		level(PDT_ADDRESS, 4, 100, frame, false);
		answer(request, BackendNotificationType.RESPONSE_ACK);
		assertEquals(0.5, values(PDT, 4, BackendNotificationType.RECEIVED_STATUS_DATA).getDouble("LEVEL"), 0.001);

		// the stored values
		request = command(new DeviceChannelCommandDTO(AP, PSM, 3, "test", 0, BackendCommandType.DEVICE_VALUE_GET));
		assertFalse(answer(request, BackendNotificationType.RESPONSE_STATUS_DATA).getJsonObject(VALUES).getBoolean("STATE"));

		// the status, asked from the device
		request = command(new DeviceChannelCommandDTO(AP, PDT, 4, "test", 0, BackendCommandType.DEVICE_VALUE_ASK));
		IHomeMaticIPFrame ask = request();
		assertEquals(ApplicationFrameType.STATUS_REQUEST, ((ApplicationHeader) ask.getHeader()).getFrameType());
		assertEquals("04", ByteArrayUtils.getHexString(ask.getPayload()));
		level(PDT_ADDRESS, 4, 50, ask, false);
		answer(request, BackendNotificationType.RESPONSE_ACK);
		assertEquals(0.25, values(PDT, 4, BackendNotificationType.RECEIVED_STATUS_DATA).getDouble("LEVEL"), 0.001);

		// the smoke detector command of the awakening, to the address of all smoke detectors: no answer awaited
		request = command(new DeviceChannelValuesDeviantAddressCommandDTO(AP, SD, 1, "test", 0,
				BackendCommandType.DEVICE_VALUE_SET_DEVIANT_ADDRESS, Collections.singletonMap("SMOKE_DETECTOR_EVENT", "NO_OPERATION"), "F00005"));
		frame = (DirectExecutionCommandFrame) request();
		assertEquals("F00005", ByteArrayUtils.getHexString(frame.getHeader().getIpDestination()));
		assertEquals("81010600", ByteArrayUtils.getHexString(frame.getPayload()));
		answer(request, BackendNotificationType.RESPONSE_ACK);

		// an unknown device, an unknown parameter, a value that does not fit
		request = command(new DeviceChannelValuesCommandDTO(AP, "3014F711A000000000000099", 3, "test", 0, BackendCommandType.DEVICE_VALUE_SET,
				Collections.singletonMap("STATE", true)));
		answer(request, BackendNotificationType.UNKNOWN_DEVICE);
		request = command(new DeviceChannelValuesCommandDTO(AP, PSM, 3, "test", 0, BackendCommandType.DEVICE_VALUE_SET,
				Collections.singletonMap("LEVEL", 0.5)));
		assertEquals("LEVEL", answer(request, BackendNotificationType.UNKNOWN_PARAMETER).getString("device.parameter.name"));
		request = command(new DeviceChannelValuesCommandDTO(AP, PSM, 3, "test", 0, BackendCommandType.DEVICE_VALUE_SET,
				Collections.singletonMap("STATE", "on")));
		answer(request, BackendNotificationType.INVALID_PARAMETER_VALUE);
	}
}
