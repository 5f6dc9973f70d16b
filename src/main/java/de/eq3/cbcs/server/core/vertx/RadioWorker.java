/*
 * Takes one task at a time from an access point's transaction manager when a start message arrives
 * on the event bus, arms a timeout timer for it and runs it according to its command type.
 * Persistence, object model and disconnect tasks are finished here through taskDone. taskDone
 * cancels the timer, finishes the transaction, publishes an ACK or NAK notification and posts
 * another start message while the manager still has work. Radio module tasks are stamped with the
 * current transaction ID and handed to the adapter's stack or TRX adapter. For those tasks this
 * class neither cancels the timer nor posts a further start message unless sending fails.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.hmipcommand.AbstractObjectModelCommand;
import de.eq3.cbcs.hmipcommand.AddLinkPartnerCommand;
import de.eq3.cbcs.hmipcommand.DevicePersistenceCommand;
import de.eq3.cbcs.hmipcommand.GetInclusionDataCommand;
import de.eq3.cbcs.hmipcommand.ICommand;
import de.eq3.cbcs.hmipcommand.RemoveLinkPartnerCommand;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.hmipcommand.SendFrameOnOtauIntervalCommand;
import de.eq3.cbcs.hmipcommand.SendInclusionAcceptWithLocalKey;
import de.eq3.cbcs.hmipcommand.SetIPAddressCommand;
import de.eq3.cbcs.lib.communicationadapter.BurstMode;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapter;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.CommunicationData;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.HMIPStack;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionRequestFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.internal.AccessPointConnection;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.server.core.vertx.handler.TransactionTimeoutHandler;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonObject;

/**
 * The radio worker on <code>rf.out.hmip</code>: runs the next task of the access point's {@link TransactionManager}.
 * Commands of the radio module go to the adapter and are finished by the adapter's response listener; persistence and
 * object model commands are finished here. Each task is guarded by a {@link TransactionTimeoutHandler}.
 */
public class RadioWorker extends AbstractVerticle {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(RadioWorker.class);

	/**
	 * Supplies the adapter twice per radio task: once to look up the access point's communication
	 * data and once to send the command itself.
	 */
	private final AccessPointConnection connection;

	/**
	 * @param connection
	 *            the connection whose adapter sends the radio module commands
	 */
	public RadioWorker(final AccessPointConnection connection) {
		this.connection = connection;
	}

	@Override
	public void start() {
		// The body is read into a StartWorkerDTO only for its access point ID, and the message is
		// never replied to.
		vertx.eventBus().<JsonObject> consumer("rf.out.hmip", message -> {
			final StartWorkerDTO startWorkerDTO = new StartWorkerDTO();
			startWorkerDTO.init(message.body());
			runNextTask(startWorkerDTO.getAccessPointId());
		});
	}

	/**
	 * An access point missing from the shared local map is only logged. A null task means the
	 * manager has nothing to run. In both cases the method returns before a timer is armed, so
	 * taskDone is not reached.
	 */
	private void runNextTask(final String accessPointId) {
		final ShareableHMIPAccessPoint accessPoint = vertx.sharedData()
				.<String, ShareableHMIPAccessPoint> getLocalMap("devicemanagement.hmip.accesspoints").get(accessPointId);
		if (accessPoint == null) {
			logger.warn("AP {}: unknown access point, no task started", accessPointId);
			return;
		}
		final TransactionManager transactionManager = accessPoint.getTransactionManager();
		final ICommand task = (ICommand) transactionManager.getNextTask();
		if (task == null) {
			return;
		}
		// The timer must be armed before the switch because taskDone can run synchronously inside
		// this method and cancels the timer ID stored here. If nothing finishes the task, the
		// TransactionTimeoutHandler fires after getTimeoutInMilliseconds.
		transactionManager.setTimerID(vertx.setTimer(task.getTimeoutInMilliseconds(), new TransactionTimeoutHandler(accessPoint, vertx, task)));
		logger.trace("AP {}: run task {} of transaction {}", accessPointId, task, transactionManager.getCurrentTransactionID());
		try {
			switch (task.getCommunicationAdapterCommandType()) {
			// The task finishes only when the persistence.hmip consumer replies. A failed reply,
			// including a Vert.x reply timeout, counts as a failed task.
			case PERSISTENCE_DEVICE:
				// the next task sees what the persistence changed
				vertx.eventBus().send("persistence.hmip", new JsonObject(((DevicePersistenceCommand) task).getCommandData()),
						reply -> taskDone(accessPoint, reply.succeeded()));
				break;
			case OBJECT_MODEL_COMMAND:
				// The boolean returned by executeCommand is the task's success, so a false return
				// ends the transaction with a NAK.
				taskDone(accessPoint, ((AbstractObjectModelCommand) task).executeCommand());
				break;
			case HM_ACCESSPOINT_DISCONNECT:
				// The publish reaches every consumer of the terminate address, and the task is
				// counted as succeeded at once, without waiting for the connection to close.
				vertx.eventBus().publish("access.point.connection.terminate", new JsonObject().put("accesspoint.id", accessPointId));
				taskDone(accessPoint, true);
				break;
			default:
				final CommunicationData commData = connection.getAdapter().getCommunicationData(accessPointId);
				// Without communication data for this access point the command cannot be sent, so
				// the task fails right away instead of waiting for its timeout.
				if (commData == null) {
					logger.warn("AP {}: not connected, task {} not sent", accessPointId, task);
					taskDone(accessPoint, false);
					return;
				}
				// Stamps the current transaction ID onto the communication data that travels with
				// the command into the stack call.
				commData.setTransactionID(transactionManager.getCurrentTransactionID());
				sendToAdapter(task, connection.getAdapter(), commData);
				break;
			}
		} catch (final Exception e) {
			// Any exception from a cast, an address conversion or a send fails the task through
			// taskDone, which ends the transaction with a NAK and keeps the queue moving.
			logger.error("AP " + accessPointId + ": task " + task + " failed", e);
			taskDone(accessPoint, false);
		}
	}

	/**
	 * Maps each radio command type to exactly one stack or TRX adapter call, converting byte array
	 * addresses with address and listener modes with burstMode. A type matched by none of these
	 * cases throws IllegalArgumentException, which runNextTask turns into a failed task.
	 */
	private void sendToAdapter(final ICommand task, final HMIPTRXCommAdapter adapter, final CommunicationData commData) throws Exception {
		final HMIPStack stack = adapter.getHMIPStack();
		switch (task.getCommunicationAdapterCommandType()) {
		case HM_SEND_PROTOCOL_FRAME:
			final SendFrameCommand sendFrame = (SendFrameCommand) task;
			stack.sendProtocolFrame(burstMode(sendFrame.getSentMode()), sendFrame.getData(), commData);
			break;
		case HM_SEND_PROTOCOL_FRAME_ON_OTAU_INTERVAL:
			final SendFrameOnOtauIntervalCommand onInterval = (SendFrameOnOtauIntervalCommand) task;
			stack.sendOnOtauInterval(onInterval.isStartNewInterval(), burstMode(onInterval.getSentMode()), onInterval.getData(), commData);
			break;
		case HM_CANCEL_OTAU_INTERVAL:
			stack.cancelOtauInterval(commData);
			break;
		case HM_GET_INCLUSION_DATA:
			final DeviceInclusionRequestFrame request = ((GetInclusionDataCommand) task).getInclusionRequest();
			stack.getInclusionMetadata(request.getSGTIN(), request.getNonce(), request.getJoiningDeviceOTK(), commData);
			break;
		case HM_SEND_INCLUSION_ACCEPT_WITH_LOCAL_KEY:
			final SendInclusionAcceptWithLocalKey accept = (SendInclusionAcceptWithLocalKey) task;
			final DeviceInclusionRequestFrame joining = accept.getInclusionRequest();
			// The accept is addressed to the IP source taken from the joining request's header.
			// The newly assigned device address is converted to an int the same way.
			stack.sendInclusionAccept(address(joining.getHeader().getIpSource()), joining.getSGTIN(), joining.getNonce(),
					joining.getJoiningDeviceOTK(), accept.getLocalKey(), address(accept.getNewDeviceAddress()), accept.getSequenceNumber(),
					commData);
			break;
		case HM_ADD_LINK_PARTNER:
			final AddLinkPartnerCommand addLinkPartner = (AddLinkPartnerCommand) task;
			stack.addLinkPartner(address(addLinkPartner.getIpAddress()), addLinkPartner.getOperationMode(),
					address(addLinkPartner.getRouterAddress()), commData);
			break;
		case HM_REMOVE_LINK_PARTNER:
			stack.removeLinkPartner(address(((RemoveLinkPartnerCommand) task).getIpAddress()), commData);
			break;
		case HM_GET_DEFAULT_IP:
			stack.getDefaultIP(commData);
			break;
		case HM_SET_DEFAULT_IP:
			stack.setDefaultIP(((SetIPAddressCommand) task).getIPAddress(), commData);
			break;
		case HM_ACESSPOINT_COPROCESSOR_FACTORY_RESET:
			adapter.getTRXAdapter().factoryReset(commData);
			break;
		case HM_ACESSPOINT_COPROCESSOR_GET_DUTY_CYCLE:
			adapter.getTRXAdapter().getDutyCycle(commData);
			break;
		default:
			throw new IllegalArgumentException("unknown command type " + task.getCommunicationAdapterCommandType());
		}
	}

	/**
	 * Reads all bytes of the array, from offset 0 to its length, as one int through
	 * ByteArrayUtils.readInt. A null array throws NullPointerException at address.length.
	 */
	private static int address(final byte[] address) throws Exception {
		return ByteArrayUtils.readInt(address, 0, address.length);
	}

	/**
	 * Single-burst listeners, cyclic or not, get Burst, and triple-burst listeners get
	 * TrippleBurst. Every other listener mode is sent Normal. A null mode throws
	 * NullPointerException from the switch.
	 */
	private static BurstMode burstMode(final ListenerMode listenerMode) {
		switch (listenerMode) {
		case SINGLE_BURST_LISTENER:
		case CYCLIC_AND_SINGLE_BURST_LISTENER:
			return BurstMode.Burst;
		case TRIPLE_BURST_LISTENER:
		case CYCLIC_AND_TRIPLE_BURST_LISTENER:
			return BurstMode.TrippleBurst;
		default:
			return BurstMode.Normal;
		}
	}

	/**
	 * Finishes a task run here, like the adapter's response listener finishes a task of the radio module.
	 */
	private void taskDone(final ShareableHMIPAccessPoint accessPoint, final boolean succeeded) {
		// The timer is cancelled first so the TransactionTimeoutHandler cannot fire for a task
		// that has already ended.
		final TransactionManager transactionManager = accessPoint.getTransactionManager();
		vertx.cancelTimer(transactionManager.getTimerID());
		// A failure finishes the transaction at once, whatever tasks remain, and thanks to the
		// short circuit taskFinishedSuccessfully is not called. A success finishes it only when
		// taskFinishedSuccessfully returns true.
		if (!succeeded || transactionManager.taskFinishedSuccessfully()) {
			// The caller ID is read before finishTransaction is called. The request ID put into
			// the notification is the value finishTransaction returns.
			final String callerID = transactionManager.getCurrentTransactionCallerID();
			final int requestID = transactionManager.finishTransaction();
			final AccessPointNotificationDTO notification = new AccessPointNotificationDTO(accessPoint.getID(), callerID, requestID,
					succeeded ? BackendNotificationType.RESPONSE_ACK : BackendNotificationType.RESPONSE_NAK);
			vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
		}
		// As long as the manager is not idle, a point-to-point send to rf.out.hmip delivers the
		// access point ID to one consumer, which then runs the next task.
		if (!transactionManager.isIdle()) {
			vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
		}
	}
}
