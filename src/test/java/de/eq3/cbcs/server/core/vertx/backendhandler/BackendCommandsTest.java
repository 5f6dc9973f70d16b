/*
 * Runs the whole server through ServerFixture and exercises the backend commands end to end.
 * Devices and the access point are written to the store before start. Each command goes to
 * backend.command.hmip with a new request ID. The frames the server sends are taken with request
 * and answered by hand, as the device would answer. The test then waits for the notification that
 * matches the request ID and type. Order matters throughout: a frame must be taken from the sent
 * queue before it can be answered, and each answer reuses the sequence number of the frame it
 * answers.
 */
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
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddressType;
import de.eq3.cbcs.protocol.hmip.application.configuration.ResponseConfigurationDataFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementCommandType;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementHeader;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableResponse;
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

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;

/**
 * The backend commands on <code>backend.command.hmip</code>, from the start of the server on the radio module
 * stand-in: the frames they send, the device's answers over the air and the notifications.
 */
public class BackendCommandsTest {

	private static final String AP = ServerFixture.ACCESS_POINT_ID;
	/**
	 * PSM, PDT, SD and SWO are the device IDs the tests store, each with its address where a test
	 * needs it by name; the smoke detector's address appears inline.
	 */
	private static final String PSM = "3014F711A0000000000000A1";
	private static final String PSM_ADDRESS = "1A2B3C";
	private static final String PDT = "3014F711A0000000000000A2";
	private static final String PDT_ADDRESS = "1A2B3D";
	private static final String SD = "3014F711A0000000000000A3";
	private static final String SWO = "3014F711A0000000000000A4";
	private static final String SWO_ADDRESS = "1A2B3F";
	/**
	 * Key under which notifications carry a channel's values or configuration.
	 */
	private static final String VALUES = "device.parameters.channel.values";

	@Rule
	public ServerFixture server = new ServerFixture();

	/**
	 * Counts up from 0 per test instance, so the first command gets request ID 1 and every later
	 * one a new ID that answer can match on.
	 */
	private int requestId;

	/** Persists an included device of the catalogue on the access point of the stand-in. */
	private void device(String id, String address, int deviceType, ListenerMode listenerMode) throws Exception {
		// Writes the access point record under the same key on every call, so storing several
		// devices still names one access point.
		server.store("accesspoints/" + AP, new JsonObject().put("accessPointId", AP).put("address", ServerFixture.ACCESS_POINT_ADDRESS));
		// Every device is stored as included, with firmware 0x010000, manufacturer 1 and security
		// counter 0; only ID, address, type and listener mode vary.
		server.store("devices/" + id, new JsonObject().put("deviceId", id).put("accessPointId", AP).put("deviceAddress", address)
				.put("deviceType", deviceType).put("deviceManufacturer", 1).put("firmwareVersion", 0x010000).put("securityCounter", 0)
				.put("listenerMode", listenerMode.getValue()).put("inclusionState", InclusionState.INCLUDED.getValue()));
	}

	/** Sends the command; @return its request ID */
	private int command(ICommandDTO command) {
		// Incremented and set before toJson, so the serialised command carries the ID the
		// notifications are matched against.
		command.setRequestId(++requestId);
		server.vertx().eventBus().send("backend.command.hmip", command.toJson());
		return requestId;
	}

	private JsonObject answer(int request, BackendNotificationType type) throws Exception {
		// Matches both request ID and type, so notifications of other requests, or of another type
		// for this request, are passed over; the text names what was awaited if nothing comes.
		return server.notification(json -> json.getInteger("request.id") == request && json.getInteger("notification.type") == type.getValue(),
				type + " to request " + request);
	}

	private JsonObject values(String device, int channel, BackendNotificationType type) throws Exception {
		// Selects by type, device and channel but not by request, since status notifications come
		// from the device's frames; returns only the values object.
		return server.notification(json -> json.getInteger("notification.type") == type.getValue() && device.equals(json.getString("device.id"))
				&& json.getInteger("device.channel") == channel, type + " of " + device + ":" + channel).getJsonObject(VALUES);
	}

	/** @return the next frame the radio module sent that awaits an answer (the server's own ACKs are skipped) */
	private IHomeMaticIPFrame request() throws Exception {
		// Skips only frames that have an application header, request no response and are of type
		// HMIP_APP_ANSWER; any other frame is returned.
		while (true) {
			IHomeMaticIPFrame frame = server.nextSentHomeMaticIPFrame();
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
		// Reverses the direction: the answer comes from the frame's destination to the access
		// point address and reuses the frame's sequence number.
		server.receive(HomeMaticIPFrameFactory.createAnswer(frame.getHeader().getIpDestination(), address(ServerFixture.ACCESS_POINT_ADDRESS),
				false, sequence(frame), false, AnswerType.ACK));
	}

	/** The device sends the level of a channel; with <code>answered</code> as the acknowledgement of that frame. */
	private void level(String address, int channel, int level, IHomeMaticIPFrame answered, boolean responseRequested) throws Exception {
		// With answered given, the status reuses its sequence number and sets the piggyback ACK,
		// so one frame both confirms and reports; without it, the fixed sequence 0x55 is used and
		// nothing is acknowledged.
		StatusFrame status = new StatusFrame(new ApplicationHeader(address(address), address(ServerFixture.ACCESS_POINT_ADDRESS),
				responseRequested, false, ApplicationFrameType.STATUS, answered != null ? sequence(answered) : (byte) 0x55));
		status.setPiggybackAppACK(answered != null);
		// The level is cast to one byte: a commanded 200 arrives here as -56 from getLevel and is
		// cast back to 0xC8.
		status.getStatusData().add(new StatusData((byte) channel, StatusDataType.LEVEL, 1, new byte[] { (byte) level }));
		server.receive(status);
	}

	@Test
	public void switchesDimsAndReadsValues() throws Exception {
		device(PSM, PSM_ADDRESS, 0x0106, ListenerMode.PERMANENT_LISTENER);
		device(PDT, PDT_ADDRESS, 0x0112, ListenerMode.PERMANENT_LISTENER);
		device(SD, "1A2B3E", 0x0103, ListenerMode.CYCLIC_LISTENER);
		server.start();

		// One pass for on and one for off; the second pass starts only after the first pass's ACK
		// and status notification have arrived.
		for (boolean on : new boolean[] { true, false }) {
			int request = command(new DeviceChannelValuesCommandDTO(AP, PSM, 3, "test", 0, BackendCommandType.DEVICE_VALUE_SET,
					Collections.singletonMap("STATE", on)));
			DirectExecutionCommandFrame frame = (DirectExecutionCommandFrame) request();
			assertEquals(PSM_ADDRESS, ByteArrayUtils.getHexString(frame.getHeader().getIpDestination()));
			assertEquals(3, frame.getChannelNumber());
			// & 0xFF reads the signed byte as unsigned, so 200 is compared as 200 rather than -56.
			assertEquals(on ? 200 : 0, frame.getLevel() & 0xFF);
			// The device confirms with a status that echoes the commanded level and piggybacks the
			// ACK.
			level(PSM_ADDRESS, 3, frame.getLevel(), frame, false);
			answer(request, BackendNotificationType.RESPONSE_ACK);
			assertEquals(on, values(PSM, 3, BackendNotificationType.RECEIVED_STATUS_DATA).getBoolean("STATE"));
		}

		JsonObject dim = new JsonObject().put("LEVEL", 0.5).put("RAMP_TIME", 2.5);
		int request = command(new DeviceChannelValuesCommandDTO(AP, PDT, 4, "test", 0, BackendCommandType.DEVICE_VALUE_SET, dim.getMap()));
		DirectExecutionCommandFrame frame = (DirectExecutionCommandFrame) request();
		// LEVEL 0.5 must go out as 100, and a status of 100 must read back as 0.5; the ramp time
		// is checked only as the serial bytes of the time span.
		assertEquals(100, frame.getLevel());
		assertEquals("0019", ByteArrayUtils.getHexString(frame.getTimeSpan().getSerialData()));
		level(PDT_ADDRESS, 4, 100, frame, false);
		answer(request, BackendNotificationType.RESPONSE_ACK);
		assertEquals(0.5, values(PDT, 4, BackendNotificationType.RECEIVED_STATUS_DATA).getDouble("LEVEL"), 0.001);

		// the stored values
		request = command(new DeviceChannelCommandDTO(AP, PSM, 3, "test", 0, BackendCommandType.DEVICE_VALUE_GET));
		// No frame is taken for this read; STATE must be false, the value of the last status
		// received.
		assertFalse(answer(request, BackendNotificationType.RESPONSE_STATUS_DATA).getJsonObject(VALUES).getBoolean("STATE"));

		// the status, asked from the device
		request = command(new DeviceChannelCommandDTO(AP, PDT, 4, "test", 0, BackendCommandType.DEVICE_VALUE_ASK));
		// The status request's only payload byte is checked against channel 4.
		IHomeMaticIPFrame ask = request();
		assertEquals(ApplicationFrameType.STATUS_REQUEST, ((ApplicationHeader) ask.getHeader()).getFrameType());
		assertEquals("04", ByteArrayUtils.getHexString(ask.getPayload()));
		level(PDT_ADDRESS, 4, 50, ask, false);
		answer(request, BackendNotificationType.RESPONSE_ACK);
		// A reported 50 must become 0.25, on the same scale as 100 for 0.5 above.
		assertEquals(0.25, values(PDT, 4, BackendNotificationType.RECEIVED_STATUS_DATA).getDouble("LEVEL"), 0.001);

		// the smoke detector command of the awakening, to the address of all smoke detectors: no answer awaited
		request = command(new DeviceChannelValuesDeviantAddressCommandDTO(AP, SD, 1, "test", 0,
				BackendCommandType.DEVICE_VALUE_SET_DEVIANT_ADDRESS, Collections.singletonMap("SMOKE_DETECTOR_EVENT", "NO_OPERATION"), "F00005"));
		// The frame goes to F00005 from the command, not to the detector's own address 1A2B3E.
		frame = (DirectExecutionCommandFrame) request();
		assertEquals("F00005", ByteArrayUtils.getHexString(frame.getHeader().getIpDestination()));
		assertEquals("81010600", ByteArrayUtils.getHexString(frame.getPayload()));
		// No ack is sent and no further frame is taken, yet RESPONSE_ACK still has to arrive.
		answer(request, BackendNotificationType.RESPONSE_ACK);

		// an unknown device, an unknown parameter, a value that does not fit
		request = command(new DeviceChannelValuesCommandDTO(AP, "3014F711A000000000000099", 3, "test", 0, BackendCommandType.DEVICE_VALUE_SET,
				Collections.singletonMap("STATE", true)));
		// An ID that is not in the store gets UNKNOWN_DEVICE, and no frame is taken.
		answer(request, BackendNotificationType.UNKNOWN_DEVICE);
		request = command(new DeviceChannelValuesCommandDTO(AP, PSM, 3, "test", 0, BackendCommandType.DEVICE_VALUE_SET,
				Collections.singletonMap("LEVEL", 0.5)));
		// LEVEL is refused on the switch channel, and the notification names the refused
		// parameter.
		assertEquals("LEVEL", answer(request, BackendNotificationType.UNKNOWN_PARAMETER).getString("device.parameter.name"));
		request = command(new DeviceChannelValuesCommandDTO(AP, PSM, 3, "test", 0, BackendCommandType.DEVICE_VALUE_SET,
				Collections.singletonMap("STATE", "on")));
		// STATE given as a string instead of a boolean is refused as an invalid value.
		answer(request, BackendNotificationType.INVALID_PARAMETER_VALUE);
	}

	@Test
	public void readsConfigurationFromTheDeviceSetsItOnASleepingDeviceWhenItWakesAndReadsItFromTheStore() throws Exception {
		// SWO is a cyclic listener, so its configuration set has to wait until it wakes; PSM, a
		// permanent listener, serves for the direct read.
		device(SWO, SWO_ADDRESS, 0x015E, ListenerMode.CYCLIC_LISTENER);
		device(PSM, PSM_ADDRESS, 0x0106, ListenerMode.PERMANENT_LISTENER);
		server.start();

		// from the device
		int request = command(new DeviceChannelCommandDTO(AP, PSM, 3, "test", 0, BackendCommandType.DEVICE_CONFIG_ASK));
		// The reply copies channel, link partner address and parameter list from the request and
		// reuses its sequence number, so it answers that request.
		ConfigurationFrame ask = (ConfigurationFrame) request();
		ResponseConfigurationDataFrame data = new ResponseConfigurationDataFrame(new ApplicationHeader(address(PSM_ADDRESS),
				address(ServerFixture.ACCESS_POINT_ADDRESS), false, false, ApplicationFrameType.CONFIGURATION, sequence(ask)));
		data.setChannelNumber(ask.getChannelNumber());
		data.setLinkPartnerAddress(ask.getLinkPartnerAddress());
		data.setParameterListNumber(ask.getParameterListNumber());
		// Marked as the end, so this single data frame is the whole answer.
		data.setEndReached(true);
		data.setConfigurationParameters(Collections.singletonList(new ConfigurationData((byte) 3, (byte) 1)));
		server.receive(data);
		// The one parameter at index 3 with value 1 must come back as the named value ON_DELAY.
		assertEquals("ON_DELAY", answer(request, BackendNotificationType.RESPONSE_CONFIG_DATA).getJsonObject(VALUES).getString("POWERUP_JUMPTARGET"));

		request = command(new DeviceChannelValuesCommandDTO(AP, SWO, 2, "test", 0, BackendCommandType.DEVICE_CONFIG_SET,
				Collections.singletonMap("FILTER_SELECT", "MAX_VALUE")));
		// The command first flags pending configuration for the device and then answers
		// TRANSMISSION_PENDING instead of sending a frame.
		assertTrue(server.notification(BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED).getBoolean("device.configuration.pending"));
		answer(request, BackendNotificationType.TRANSMISSION_PENDING);

		// the device wakes up: it sends its status and stays awake for the configuration
		level(SWO_ADDRESS, 2, 0, null, true);
		// The configuration run starts on channel 2, the channel of the command.
		ConfigurationFrame start = (ConfigurationFrame) request();
		assertEquals(2, start.getChannelNumber());
		ack(start);
		ConfigurationFrame parameters = (ConfigurationFrame) request();
		ConfigurationData filter = parameters.getConfigurationParameters().get(0);
		// MAX_VALUE must go out as value 1 at index 5.
		assertEquals(5, filter.getIndex());
		assertEquals(1, filter.getValue());
		ack(parameters);
		// The third frame of the run is acknowledged without checking its contents.
		ack(request());
		// Waits for the flag to return to false, passing over the earlier notification that set it
		// to true.
		server.notification(json -> json.getInteger("notification.type") == BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED.getValue()
				&& !json.getBoolean("device.configuration.pending"), "configuration no longer pending");

		// from the store
		request = command(new DeviceChannelCommandDTO(AP, SWO, 2, "test", 0, BackendCommandType.DEVICE_CONFIG_GET));
		// DEVICE_CONFIG_GET reads from the store, which must now hold the value set on wake-up.
		assertEquals("MAX_VALUE", answer(request, BackendNotificationType.RESPONSE_CONFIG_DATA).getJsonObject(VALUES).getString("FILTER_SELECT"));
	}

	@Test
	public void createsListsConfiguresAndRemovesALink() throws Exception {
		device(PSM, PSM_ADDRESS, 0x0106, ListenerMode.PERMANENT_LISTENER);
		device(PDT, PDT_ADDRESS, 0x0112, ListenerMode.PERMANENT_LISTENER);
		server.start();

		// the key of the switch actuator dims the dimmer
		int request = command(new LinkCommandDTO(AP, PSM, 1, "test", 0, BackendCommandType.LINK_CREATE, PDT, 4));
		for (String address : new String[] { PSM_ADDRESS, PDT_ADDRESS }) {
			ConfigurationFrame create = (ConfigurationFrame) request();
			assertEquals(address, ByteArrayUtils.getHexString(create.getHeader().getIpDestination()));
			ack(create);
			answer(request, BackendNotificationType.RESPONSE_ACK);
		}
		request = command(new DeviceChannelCommandDTO(AP, PSM, 1, "test", 0, BackendCommandType.LINKS_GET));
		// The first entry of the link list must be the dimmer's device ID.
		assertEquals(PDT, answer(request, BackendNotificationType.RESPONSE_LINK_LIST).getJsonArray("list.link").getJsonObject(0).getString("device.id"));

		request = command(new LinkValuesCommandDTO(AP, PDT, 4, "test", 0, BackendCommandType.LINK_CONFIG_SET, PSM, 1,
				Collections.singletonMap("SHORT_JUMP_TARGET", "OFF")));
		// Three frames, each acknowledged as soon as it's taken, come before the single
		// RESPONSE_ACK.
		for (int frame = 0; frame < 3; frame++) {
			ack(request());
		}
		answer(request, BackendNotificationType.RESPONSE_ACK);
		request = command(new LinkCommandDTO(AP, PDT, 4, "test", 0, BackendCommandType.LINK_CONFIG_GET, PSM, 1));
		// Reads the value back for the same link, seen from the dimmer's channel 4.
		assertEquals("OFF", answer(request, BackendNotificationType.RESPONSE_CONFIG_DATA).getJsonObject(VALUES).getString("SHORT_JUMP_TARGET"));

		request = command(new LinkCommandDTO(AP, PSM, 1, "test", 0, BackendCommandType.LINK_REMOVE, PDT, 4));
		// Removal sends one frame per device, each acknowledged and answered in turn.
		for (int device = 0; device < 2; device++) {
			ack(request());
			answer(request, BackendNotificationType.RESPONSE_ACK);
		}
		request = command(new DeviceChannelCommandDTO(AP, PSM, 1, "test", 0, BackendCommandType.LINKS_GET));
		assertTrue(answer(request, BackendNotificationType.RESPONSE_LINK_LIST).getJsonArray("list.link").isEmpty());
		request = command(new LinkValuesCommandDTO(AP, PDT, 4, "test", 0, BackendCommandType.LINK_CONFIG_SET, PSM, 1,
				Collections.singletonMap("SHORT_JUMP_TARGET", "OFF")));
		// With the link gone, setting its configuration is refused with RESPONSE_NAK, and no frame
		// is taken.
		answer(request, BackendNotificationType.RESPONSE_NAK);

		// the access point as partner: a link to the central device
		request = command(new LinkCommandDTO(AP, PSM, 1, "test", 0, BackendCommandType.LINK_CREATE, AP, 1));
		ConfigurationFrame central = (ConfigurationFrame) request();
		assertEquals(PSM_ADDRESS, ByteArrayUtils.getHexString(central.getHeader().getIpDestination()));
		assertEquals(ServerFixture.ACCESS_POINT_ADDRESS, ByteArrayUtils.getHexString(central.getLinkPartnerAddress().getAddress()));
		ack(central);
		answer(request, BackendNotificationType.RESPONSE_ACK);
	}

	@Test
	public void listsAccessPointsAndDevicesReadsTheCoprocessorAndAsksARouterForItsRoutingTable() throws Exception {
		device(PSM, PSM_ADDRESS, 0x0106, ListenerMode.PERMANENT_LISTENER);
		server.start();

		// LIST_ACCESSPOINTS needs no access point ID; the one stored access point must come first.
		int request = command(new BaseCommandDTO("test", 0, BackendCommandType.LIST_ACCESSPOINTS));
		assertEquals(AP, answer(request, BackendNotificationType.RESPONSE_ACCESSPOINT_LIST).getJsonArray("list.accesspoint").getJsonObject(0)
				.getString("accesspoint.id"));
		request = command(new AccessPointCommandDTO(AP, "test", 0, BackendCommandType.LIST_DEVICES));
		assertEquals(PSM, answer(request, BackendNotificationType.RESPONSE_DEVICE_LIST).getJsonArray("list.device").getJsonObject(0)
				.getString("device.id"));
		// A text line received from the radio side; its duty cycle event is consumed here, so the
		// event checked below is the one that follows the command.
		server.receive("DC 12.5");
		server.notification(BackendNotificationType.DUTY_CYCLE_EVENT);
		request = command(new AccessPointCommandDTO(AP, "test", 0, BackendCommandType.COPROCESSOR_GET_DUTY_CYCLE));
		answer(request, BackendNotificationType.RESPONSE_ACK);
		// The asked duty cycle must report the 12.5 from the line received above.
		assertEquals(12.5, server.notification(BackendNotificationType.DUTY_CYCLE_EVENT).getDouble("accesspoint.dutycycle"), 0.01);
		request = command(new AccessPointCommandDTO(AP, "test", 0, BackendCommandType.COPROCESSOR_GET_DEFAULT_IP));
		answer(request, BackendNotificationType.RESPONSE_ACK);
		assertEquals(0, (int) server.notification(BackendNotificationType.DEFAULT_IP_EVENT).getInteger("accesspoint.defaultip"));
		// An access point ID that is not in the store gets UNKNOWN_ACCESS_POINT.
		request = command(new AccessPointCommandDTO("3014F711A0000000000000FF", "test", 0, BackendCommandType.LIST_DEVICES));
		answer(request, BackendNotificationType.UNKNOWN_ACCESS_POINT);

		request = command(new DeviceCommandDTO(AP, PSM, "test", 0, BackendCommandType.ROUTING_TABLE_ASK));
		IHomeMaticIPFrame ask = request();
		assertEquals(HomeMaticIPFrameType.HMIP_RM_ROUTING_TABLE_REQUEST, ask.getFrameType());
		RoutingTableResponseFrame table = new RoutingTableResponseFrame(new RouteManagementHeader(address(PSM_ADDRESS),
				address(ServerFixture.ACCESS_POINT_ADDRESS), RouteManagementCommandType.ROUTING_TABLE_RESPONSE));
		// The only response frame is marked last, so it holds the whole table.
		table.setLastFrame(true);
		RoutingTableResponse route = new RoutingTableResponse();
		// Destination and next hop are the dimmer's address with a leading zero byte; the
		// notification must give the destination as the three-byte hex address without it.
		route.setIpDestinationAddress(new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS, address("00" + PDT_ADDRESS)));
		route.setNextHopAddress(new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS, address("00" + PDT_ADDRESS)));
		route.setOperationMode(ListenerMode.PERMANENT_LISTENER.getValue());
		route.setDistance((byte) 1);
		table.getRouteResponses().add(route);
		server.receive(table);
		assertEquals(PDT_ADDRESS, answer(request, BackendNotificationType.RESPONSE_ROUTING_TABLE).getJsonObject("device.parameters.values")
				.getJsonArray("ROUTING_TABLE").getJsonObject(0).getString("DESTINATION"));
	}
}
