/*
 * Tests the transactions TransactionTaskFactory builds for one PSM device on an access point, both
 * as task lists and as run through the access point's TransactionManager. The manager is driven by
 * hand: getNextTask hands out the current task, and retryTask repeats it. taskFinishedSuccessfully
 * moves on and reports whether the transaction is complete, and finishTransaction returns the
 * finished transaction's ID. Object-model tasks are executed directly against the shared maps,
 * while frame tasks are only inspected. Each test uses a fresh Vert.x with the device registered
 * under its SGTIN.
 */
package de.eq3.cbcs.server.core.devicemanagement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.hmipcommand.AbstractObjectModelCommand;
import de.eq3.cbcs.hmipcommand.AccessPointCoprocessorGetDutyCycleCommand;
import de.eq3.cbcs.hmipcommand.DevicePersistenceCommand;
import de.eq3.cbcs.hmipcommand.RemoveLinkPartnerCommand;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationData;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceChannelConfigurationMapKey;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TransactionTaskFactoryTest {

	private static final String SGTIN = "3014F711A0001F5A49A4B1D1";
	private static final String ADDRESS = "1A2B3C";

	private Vertx vertx;
	private ShareableHMIPAccessPoint accessPoint;
	private ShareableHMIPDevice device;

	@Before
	public void setUp() throws Exception {
		ServiceProperties.init();
		vertx = Vertx.vertx();
		accessPoint = new ShareableHMIPAccessPoint(vertx, "3014F711A061A7D569A5B1C0");
		accessPoint.setAddress("ABCDEF");
		device = Devices.create(SGTIN, ADDRESS, Devices.PSM, ListenerMode.PERMANENT_LISTENER);
		// Registered like an existing device, so exclusion and linking find it both on the access
		// point and in the shared device map.
		Devices.addExisting(vertx, accessPoint, device, Devices.cyclicConfiguration(device));
	}

	@After
	public void tearDown() throws Exception {
		CompletableFuture<Void> closed = new CompletableFuture<>();
		vertx.close(result -> closed.complete(null));
		closed.get(10, TimeUnit.SECONDS);
	}

	private static ConfigurationFrame frame(Object task) {
		// Casts a task to the configuration frame it sends; a task of another kind fails with a
		// ClassCastException.
		return (ConfigurationFrame) ((SendFrameCommand) task).getFrame();
	}

	private static void runObjectModelTasks(Transaction transaction) {
		// Executes only the tasks that change the object model and asserts each reports success;
		// frame-sending tasks are skipped.
		for (Object task : transaction.getTransactionTaskList()) {
			if (task instanceof AbstractObjectModelCommand) {
				assertTrue(((AbstractObjectModelCommand) task).executeCommand());
			}
		}
	}

	@Test
	public void transactionRunsThroughTheManagerTaskByTask() throws Exception {
		TransactionManager manager = accessPoint.getTransactionManager();
		// The exclusion transaction has ID 7 and the duty-cycle transaction below has ID 8;
		// finishTransaction returns these IDs.
		Transaction exclude = TransactionTaskFactory.createExcludeTransaction(vertx, accessPoint, device, true, "backend", 7);
		// the first transaction finds the manager idle: its caller starts the worker
		assertTrue(manager.addTransaction(exclude));
		// A second add while the manager is busy returns false.
		assertFalse(manager.addTransaction(TransactionTaskFactory.createAccessPointCoprocessorGetDutyCycleTransaction(accessPoint, "backend", 8)));

		// the access point command has the higher priority
		assertTrue(manager.getNextTask() instanceof AccessPointCoprocessorGetDutyCycleCommand);
		// A single-task transaction is complete after one success, so this returns true and the
		// manager moves on to the exclusion.
		assertTrue(manager.taskFinishedSuccessfully());
		assertEquals(8, manager.finishTransaction());

		// The exclusion runs four tasks in order: the exclude request to the device's address,
		// removing that address as a link partner, removing the device from the model, and
		// deleting it from persistence.
		SendFrameCommand request = (SendFrameCommand) manager.getNextTask();
		assertEquals(HomeMaticIPFrameType.HMIP_NM_DEVICE_EXCLUDE_REQUEST, request.getFrame().getFrameType());
		assertArrayEquals(ByteArrayUtils.getBytes(ADDRESS), ((MacHeader) request.getFrame().getHeader()).getDestination());
		assertEquals(SendFrameCommand.COMMAND_TIMEOUT, request.getTimeoutInMilliseconds());
		// Each of the MAX_TASK_RETRIES retries is accepted and hands back the same command object.
		for (int retry = 0; retry < Transaction.MAX_TASK_RETRIES; retry++) {
			assertTrue(manager.retryTask(exclude.getTransactionID()));
			assertSame(request, manager.getNextTask());
		}
		// Returns false because tasks remain, so the transaction is not complete yet.
		assertFalse(manager.taskFinishedSuccessfully());
		assertArrayEquals(ByteArrayUtils.getBytes(ADDRESS), ((RemoveLinkPartnerCommand) manager.getNextTask()).getIpAddress());
		assertFalse(manager.taskFinishedSuccessfully());
		// The model task drops the device both from the access point's address lookup and from the
		// shared device map.
		assertTrue(((AbstractObjectModelCommand) manager.getNextTask()).executeCommand());
		assertNull(accessPoint.getDevice(ADDRESS));
		assertNull(vertx.sharedData().getLocalMap("devicemanagement.hmip.devices").get(SGTIN));
		assertFalse(manager.taskFinishedSuccessfully());
		PersistenceDeviceCommandDTO delete = new PersistenceDeviceCommandDTO();
		// The persistence command carries its request as JSON data, parsed back into a DTO to
		// check that it deletes this SGTIN.
		delete.init(new JsonObject(((DevicePersistenceCommand) manager.getNextTask()).getCommandData()));
		assertEquals(PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_DEVICE, delete.getCommandType());
		assertEquals(SGTIN, delete.getDeviceId());
		// Success of the last task completes the transaction.
		assertTrue(manager.taskFinishedSuccessfully());
		assertEquals(7, manager.finishTransaction());
		assertNull(manager.getNextTask());
		// With both transactions finished and nothing queued, the manager reports idle.
		assertTrue(manager.isIdle());

		// a task that still fails after all retries ends its transaction
		Transaction links = TransactionTaskFactory.createRequestLinksTransaction(accessPoint, device, 1, "backend", 9, (byte) 0);
		// The manager is idle again, so this add returns true once more.
		assertTrue(manager.addTransaction(links));
		assertEquals(HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_REQUEST_LINK_PARTNER_LIST, frame(manager.getNextTask()).getFrameType());
		for (int retry = 0; retry < Transaction.MAX_TASK_RETRIES; retry++) {
			assertTrue(manager.retryTask(links.getTransactionID()));
		}
		// One retry past MAX_TASK_RETRIES is refused, which ends the transaction without its task
		// succeeding; finishTransaction still returns its ID 9.
		assertFalse(manager.retryTask(links.getTransactionID()));
		assertEquals(9, manager.finishTransaction());
		assertNull(manager.getNextTask());
	}

	@Test
	public void configurationListIsWrittenInConsecutivelyNumberedFrames() {
		Map<Byte, ConfigurationData> data = new HashMap<>();
		// Twenty entries, index i with value 2i, inserted from 19 down to 0; the data frames still
		// start at index 0.
		for (int index = 19; index >= 0; index--) {
			data.put((byte) index, new ConfigurationData((byte) index, (byte) (2 * index)));
		}
		List<Object> tasks = TransactionTaskFactory.createDeviceConfigurationTransaction(vertx, device, accessPoint, (byte) 3, 1,
				data, Collections.<String, Object> singletonMap("EVENT_DELAY_VALUE", 3), "backend", 5).getTransactionTaskList();

		ConfigurationFrame start = frame(tasks.get(0));
		assertEquals(HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_START_PARAMETER_SETTING, start.getFrameType());
		assertEquals(3, start.getChannelNumber());
		assertEquals(1, start.getParameterListNumber());
		assertEquals(LinkPartnerAddress.getDeviceConfigurationLinkPartner(), start.getLinkPartnerAddress());
		// The 20 entries split into 16 in the first data frame (indexes 0 to 15) and 4 in the
		// second (16 to 19).
		assertEquals(0, frame(tasks.get(1)).getConfigurationParameters().get(0).getIndex());
		assertEquals(16, frame(tasks.get(2)).getConfigurationParameters().get(0).getIndex());
		assertEquals(4, frame(tasks.get(2)).getConfigurationParameters().size());
		assertEquals(HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_CONFIGURATION_END, frame(tasks.get(3)).getFrameType());
		// Frames 0 to 3 carry consecutive application sequence numbers; the byte cast lets a step
		// from 127 wrap to -128 as the frames do.
		for (int i = 1; i <= 3; i++) {
			assertEquals((byte) (((ApplicationHeader) frame(tasks.get(i - 1)).getHeader()).getApplicationSequencenumber() + 1),
					((ApplicationHeader) frame(tasks.get(i)).getHeader()).getApplicationSequencenumber());
		}
		// After the frames come, in this fixed order, a persistence command, the cyclic-timeout
		// update and the pending-configuration notification.
		assertTrue(tasks.get(4) instanceof DevicePersistenceCommand);
		assertTrue(tasks.get(5) instanceof CyclicTimeoutUpdateCommand);
		assertTrue(tasks.get(6) instanceof NotifyDeviceConfigurationPendingChangedCommand);
	}

	@Test
	public void configurationResponseIsFoundUnderTheKeyOfItsRequest() throws Exception {
		// Key for channel 2 of the device; the request is built from the same link-partner fields.
		DeviceChannelConfigurationMapKey key = new DeviceChannelConfigurationMapKey(device, 2);
		Transaction request = TransactionTaskFactory.createRequestConfigurationTransaction(device, accessPoint.getApplicationSequenceNumber(),
				(byte) 2, key.getLinkPartnerAddress(), key.getLinkPartnerChannelIndex(), (byte) 1, (byte) 0, "backend", 1);

		// the device answers for the channel and link partner it was asked for (security is added by the coprocessor)
		SendFrameCommand command = (SendFrameCommand) request.getTransactionTaskList().get(0);
		((MacHeader) command.getFrame().getHeader()).setMacSecurityControl(MacSecurityControl.MAC_SECURITY_DISABLED);
		// With security off, the encoded bytes parse back into a plain configuration frame; its
		// link-partner address and channel, together with the SGTIN and channel 2, must rebuild
		// the original key so the response matches the request's entry.
		ConfigurationFrame sent = (ConfigurationFrame) HomeMaticIPFrameFactory.parseFrameData(command.getData());
		assertEquals(key, new DeviceChannelConfigurationMapKey(SGTIN, 2, sent.getLinkPartnerAddress(), sent.getLinkPartnerChannelNumber()));
	}

	@Test
	public void createdLinkIsEstablishedOrStillToBeConfigured() throws Exception {
		// A second PSM on the same access point serves as the link partner, on its channel 3.
		ShareableHMIPDevice partner = Devices.create("3014F711A0001F5A49A4B1D2", "1A2B3D", Devices.PSM, ListenerMode.PERMANENT_LISTENER);
		Devices.addExisting(vertx, accessPoint, partner, Devices.cyclicConfiguration(partner));
		IChannel channel = device.getChannel(1);
		// as the link command handler records a new link
		LinkPartner linkPartner = new LinkPartner(partner.getID(), 3, partner.getAddress());
		// The link starts as needing both adding and configuration, and updateLinkConfigPending
		// derives the device's pending flag from it.
		linkPartner.setState(LinkState.TO_BE_ADDED_AND_CONFIGURED);
		channel.addLinkPartner(linkPartner);
		device.updateLinkConfigPending();

		// Adding with configuration pending leaves the link TO_BE_CONFIGURED and the device still
		// pending.
		runObjectModelTasks(TransactionTaskFactory.createCreateLinkTransaction(vertx, accessPoint, device, 1, partner, 3, "backend", 2,
				LinkState.TO_BE_ADDED_AND_CONFIGURED));
		assertEquals(LinkState.TO_BE_CONFIGURED, channel.getLinkPartners().get(0).getState());
		assertTrue(device.isLinkConfigPending());

		// Adding without configuration updates the same link entry instead of adding a second one,
		// marks it ESTABLISHED and clears the pending flag.
		runObjectModelTasks(TransactionTaskFactory.createCreateLinkTransaction(vertx, accessPoint, device, 1, partner, 3, "backend", 3,
				LinkState.TO_BE_ADDED));
		assertEquals(1, channel.getLinkPartners().size());
		assertEquals(LinkState.ESTABLISHED, channel.getLinkPartners().get(0).getState());
		assertFalse(device.isLinkConfigPending());
	}
}
