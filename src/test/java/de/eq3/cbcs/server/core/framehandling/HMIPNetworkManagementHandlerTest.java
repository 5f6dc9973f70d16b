/*
 * Tests the inclusion and exclusion flow of HMIPNetworkManagementHandler. Inclusion requests are
 * handled under the access point's inclusion mode and white list. An accepted request stores a
 * device under a reserved address, notifies the backend and queues a GetInclusionDataCommand.
 * Adapter answers are fed in through HMIPAdapterResponseListener to move the current transaction
 * on, as the radio adapter's answers would. The re-inclusion and exclusion tests show how a later
 * application frame or exclusion ready frame drives the device state, notifications, persistence
 * commands and queued tasks.
 */
package de.eq3.cbcs.server.core.framehandling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.InclusionMode;
import de.eq3.cbcs.devicemanagement.InclusionMetadata;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.hmipcommand.GetInclusionDataCommand;
import de.eq3.cbcs.hmipcommand.RemoveLinkPartnerCommand;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.InclusionData;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.ApplicationFrameType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceExclusionReadyFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionRequestFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.internal.HMIPAdapterResponseListener;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceInclusionRequestedNotificationDTO;

import io.vertx.core.json.JsonObject;

import java.util.List;

import org.junit.Test;

public class HMIPNetworkManagementHandlerTest extends FrameHandlingFixture {

	private static final String SGTIN = "3014F711A0001F5A49A4B1D1";
	private static final String OTHER_SGTIN = "3014F711A0001F5A49A4B2E2";
	private static final String KNOWN_ADDRESS = "123456";

	private static IHomeMaticIPFrame inclusionRequest(String sgtin, int deviceType) throws Exception {
		// The address given here is not the one the device keeps: accepted devices get ABCDF0 and
		// then ABCDF1, as the first test asserts.
		DeviceInclusionRequestFrame request = new DeviceInclusionRequestFrame(ByteArrayUtils.getBytes("FEDCBA"));
		request.setSGTIN(ByteArrayUtils.getBytes(sgtin));
		request.setManufacturerCode(1);
		// The type id set here becomes the stored device type. 0x7FFF is used as a type the server
		// cannot include.
		request.setManufacturerDeviceType(deviceType);
		request.setManufacturerFirmwareVersion(FIRMWARE);
		request.setListenerMode(ListenerMode.PERMANENT_LISTENER);
		request.setDevicaMasterKeyInclusionAccepted(true);
		request.setNonce(ByteArrayUtils.getBytes("01020304"));
		request.setMicJD(ByteArrayUtils.getBytes("05060708"));
		request.setJoiningDeviceOTK(new byte[8]);
		return received(request);
	}

	private void handle(IHomeMaticIPFrame frame) {
		HMIPNetworkManagementHandler.handleNetworkManagementFrame(accessPoint, frame, vertx);
	}

	/**
	 * A successful ACK for one transaction id, with optional payload. The tests pass the current
	 * transaction id so the answer applies to the running transaction.
	 */
	private static HMIPTRXCommAdapterResponse adapterAck(int transactionId, Object data) {
		HMIPTRXCommAdapterResponse response = new HMIPTRXCommAdapterResponse(AP_ID, transactionId);
		response.setResponsetype(HMIPTRXResponseType.ACK);
		response.setCommandSuccess(true);
		response.setResponsedata(data);
		return response;
	}

	@Test
	public void inclusionRequestIsAcceptedOnlyInInclusionModeOrFromTheWhiteList() throws Exception {
		IHomeMaticIPFrame request = inclusionRequest(SGTIN, PSM);
		// The request is handled first in the default mode and then in MODE_LIST with only another
		// SGTIN listed. Neither creates a device, a notification or a transaction.
		handle(request);
		accessPoint.setInclusionMode(InclusionMode.MODE_LIST);
		accessPoint.addToInclusionWhiteList(OTHER_SGTIN);
		handle(request);
		assertNull(devices().get(SGTIN));
		assertTrue(drain(BACKEND).isEmpty());
		assertTrue(transactions().isIdle());

		accessPoint.addToInclusionWhiteList(SGTIN);
		// Once its SGTIN is listed, the same request is accepted.
		handle(request);
		IDevice device = (IDevice) devices().get(SGTIN);
		// The new device is stored both by SGTIN and under the first reserved address ABCDF0.
		assertSame(device, accessPoint.getDevice("ABCDF0"));
		assertEquals(PSM, device.getDeviceType().getId());
		List<JsonObject> requested = only(drain(BACKEND), BackendNotificationType.DEVICE_INCLUSION_REQUESTED);
		assertEquals(1, requested.size());
		DeviceInclusionRequestedNotificationDTO notification = new DeviceInclusionRequestedNotificationDTO();
		notification.init(requested.get(0));
		assertEquals(SGTIN, notification.getDeviceId());
		assertEquals(PSM, notification.getTypeDTO().getId());
		// The queued transaction starts with a GetInclusionDataCommand that carries the reserved
		// address and the SGTIN of the request.
		GetInclusionDataCommand command = (GetInclusionDataCommand) transactions().getNextTask();
		assertArrayEquals(ByteArrayUtils.getBytes("ABCDF0"), command.getNewDeviceAddress());
		assertArrayEquals(ByteArrayUtils.getBytes(SGTIN), command.getInclusionRequest().getSGTIN());
		// Exactly one message went to WORKER during the inclusion.
		assertEquals(1, drain(WORKER).size());

		// every device when all are included; the next free address
		accessPoint.setInclusionMode(InclusionMode.MODE_ALL);
		// ABCDF0 is already taken, so this request gets ABCDF1.
		handle(inclusionRequest("3014F711A0001F5A49A4B3F3", PSM));
		assertEquals("ABCDF1", ((IDevice) devices().get("3014F711A0001F5A49A4B3F3")).getAddress());
	}

	@Test
	public void deviceOfUnknownTypeIsNotIncluded() throws Exception {
		accessPoint.setInclusionMode(InclusionMode.MODE_ALL);
		// Even in MODE_ALL an unknown type leaves the device map, the backend and the transactions
		// untouched.
		handle(inclusionRequest(SGTIN, 0x7FFF));
		assertNull(devices().get(SGTIN));
		assertTrue(accessPoint.getDeviceMap().isEmpty());
		assertTrue(drain(BACKEND).isEmpty());
		assertTrue(transactions().isIdle());
	}

	@Test
	public void inclusionDataGoesToTheKeyServerWithTheReservedAddressAndTheLocalKey() throws Exception {
		accessPoint.setInclusionMode(InclusionMode.MODE_LIST);
		byte[] localKey = ByteArrayUtils.getBytes("00112233445566778899AABBCCDDEEFF");
		// The white list entry carries the key mode and local key that the key server request must
		// contain.
		accessPoint.addToInclusionWhiteList(new InclusionMetadata(SGTIN, InclusionKeyMode.VIA_DEVICE_LOCAL_KEY, localKey));
		handle(inclusionRequest(SGTIN, PSM));
		// The GetInclusionDataCommand is taken so that its transaction becomes current for the ACK
		// below.
		transactions().getNextTask();

		// The ACK answers the GetInclusionDataCommand with InclusionData, which makes exactly one
		// request go to KEY_SERVER.
		new HMIPAdapterResponseListener(vertx).responseReceived(adapterAck(transactions().getCurrentTransactionID(),
				new InclusionData(new byte[16], new byte[4], new byte[4], new byte[4], new byte[8])));

		List<JsonObject> keyServer = drain(KEY_SERVER);
		assertEquals(1, keyServer.size());
		InclusionKeyServerRequestDTO keyRequest = new InclusionKeyServerRequestDTO();
		keyRequest.init(keyServer.get(0));
		assertArrayEquals(ByteArrayUtils.getBytes(SGTIN), keyRequest.getJoiningDeviceSgtin());
		assertArrayEquals(ByteArrayUtils.getBytes("ABCDF0"), keyRequest.getJoiningDeviceNewAddress());
		// The request pairs the reserved address ABCDF0 with the local key from the white list.
		assertArrayEquals(localKey, keyRequest.getJoiningDeviceKey());
	}

	@Test
	public void knownDeviceIsIncludedAgainUnderItsAddressAndGetsItsLinksAndConfigurationBack() throws Exception {
		// The device is already known under 123456, with one established link on channel 1.
		ShareableHMIPDevice device = addDevice(SGTIN, KNOWN_ADDRESS, PSM);
		LinkPartner link = new LinkPartner(OTHER_SGTIN, 1, "445566");
		link.setState(LinkState.ESTABLISHED);
		device.getChannel(1).addLinkPartner(link);
		accessPoint.setInclusionMode(InclusionMode.MODE_ALL);

		handle(inclusionRequest(SGTIN, PSM));
		// A known SGTIN gets no new address: its state becomes REINCLUDE_REQUESTED and the command
		// keeps KNOWN_ADDRESS.
		assertEquals(InclusionState.REINCLUDE_REQUESTED, device.getInclusionState());
		assertArrayEquals(ByteArrayUtils.getBytes(KNOWN_ADDRESS),
				((GetInclusionDataCommand) transactions().getNextTask()).getNewDeviceAddress());
		drain(BACKEND);

		// the key server accepted, the device sends its first secured frame
		StatusFrame first = new StatusFrame(new ApplicationHeader(ByteArrayUtils.getBytes(KNOWN_ADDRESS),
				ByteArrayUtils.getBytes(AP_ADDRESS), false, false, ApplicationFrameType.STATUS, (byte) 0x51));
		byte[] raw = raw(first);
		// This first application frame from the known address, sequence 0x51, completes the
		// re-inclusion.
		HMIPApplicationHandler.handleApplicationFrame(accessPoint, received(first), raw, System.currentTimeMillis(), vertx, false,
				-50, true, false);

		assertEquals(InclusionState.INCLUDED, device.getInclusionState());
		assertEquals(1, only(drain(BACKEND), BackendNotificationType.DEVICE_REINCLUDED).size());
		// The link falls back to TO_BE_ADDED_AND_CONFIGURED so it is set up again, and every
		// command sent is a DEVICE_CONFIG_RESTORE.
		assertEquals(LinkState.TO_BE_ADDED_AND_CONFIGURED, link.getState());
		assertTrue(device.isLinkConfigPending());
		List<JsonObject> commands = drain(COMMANDS);
		assertFalse(commands.isEmpty());
		for (JsonObject command : commands) {
			assertEquals(BackendCommandType.DEVICE_CONFIG_RESTORE.getValue(), command.getString("command"));
		}
	}

	@Test
	public void excludedDeviceIsConcludedThenRemovedWithDeviceExcluded() throws Exception {
		ShareableHMIPDevice device = addDevice(SGTIN, KNOWN_ADDRESS, PSM);
		HMIPAdapterResponseListener adapter = new HMIPAdapterResponseListener(vertx);
		// Exclusion transaction from caller backend with request 9. Its first task is taken and
		// acknowledged, as if sent.
		transactions().addTransaction(TransactionTaskFactory.createExcludeTransaction(vertx, accessPoint, device, true, "backend", 9));
		transactions().getNextTask();
		int transactionId = transactions().getCurrentTransactionID();
		adapter.responseReceived(adapterAck(transactionId, null));

		// The exclusion ready frame makes the next task a DEVICE_EXCLUDE_CONCLUDE to the device's
		// address. The device stays registered until that task is acknowledged.
		handle(received(new DeviceExclusionReadyFrame(ByteArrayUtils.getBytes(KNOWN_ADDRESS), ByteArrayUtils.getBytes(AP_ADDRESS),
				MacSecurityControl.MAC_SECURITY_ENABLED)));
		SendFrameCommand conclude = (SendFrameCommand) transactions().getNextTask();
		assertEquals(HomeMaticIPFrameType.HMIP_NM_DEVICE_EXCLUDE_CONCLUDE, conclude.getFrame().getFrameType());
		assertArrayEquals(ByteArrayUtils.getBytes(KNOWN_ADDRESS), conclude.getFrame().getHeader().getDestination());
		assertSame(device, accessPoint.getDevice(KNOWN_ADDRESS));

		// A second ACK on the same transaction removes the device by address and by SGTIN, and
		// sends DEVICE_EXCLUDED.
		adapter.responseReceived(adapterAck(transactionId, null));
		assertNull(accessPoint.getDevice(KNOWN_ADDRESS));
		assertNull(devices().get(SGTIN));
		List<JsonObject> excluded = only(drain(BACKEND), BackendNotificationType.DEVICE_EXCLUDED);
		assertEquals(1, excluded.size());
		assertEquals(SGTIN, excluded.get(0).getString("device.id"));
		// PERSISTENCE may receive other commands as well, so the test only checks that a delete is
		// among them.
		boolean deleted = false;
		for (JsonObject command : drain(PERSISTENCE)) {
			deleted |= PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_DEVICE.getValue().equals(command.getString("persistence.command"));
		}
		assertTrue(deleted);
		// the rest of the exclusion follows
		assertTrue(transactions().getNextTask() instanceof RemoveLinkPartnerCommand);
	}
}
