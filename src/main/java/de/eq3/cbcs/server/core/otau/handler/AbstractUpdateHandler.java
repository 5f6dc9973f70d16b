/*
 * Runs an over-the-air firmware update for a set of devices behind one access point as a state
 * machine, with the concrete steps left to subclasses. The constructor registers two event-bus
 * consumers on addresses built from the caller id and starts a periodic watchdog. start then
 * enters INIT or CONTINUE, and performNextStep dispatches each state to the matching abstract send
 * method. Incoming OTAU frames are parsed and passed to processTransactionResponse or
 * processEventResponse, while backend notifications can suspend the handler or reach a subclass
 * hook. Abort, suspend and finish each unregister consumers and timers and publish a response code
 * on the handler response address.
 */
package de.eq3.cbcs.server.core.otau.handler;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrame;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.otau.util.FirmwareImage;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUBaseNotificationDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUGenericDeviceFrameDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUNotificationType;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUBaseHandlerResponseDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUDeviceAbortedHandlerResponse;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUHandlerResponseCode;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDutyCycleNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class AbstractUpdateHandler {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(AbstractUpdateHandler.class);

	public static final String OTAU_HANDLER_CALLER_ID_PREFIX = "OTAU_HANDLER_";
	public static final String BACKEND_NOTIFICATION_QUEUE_PREFIX = "BACKEND_NOTIFICATION_";
	public static final String HANDLER_NOTIFICATION_QUEUE_PREFIX = "HANDLER_NOTIFICATION_";
	/**
	 * Delay in milliseconds of the timer armed on entering SUSPENDED; when it fires,
	 * suspensionHandler moves the handler to UNKNOWN.
	 */
	public static final long SUSPENSION_TIME = 15000;

	public static final int TOLERABLE_DEVICE_ERROR_COUNT = 10;
	public static final int TOLERABLE_HANDLER_ERROR_COUNT = 20;

	/**
	 * Used as a percentage of the firmware size in the constructor to derive tolerableRepeatBytes.
	 */
	public static final float TOLERABLE_REPEAT_BYTES_FRACTION = 10; // percent
	/**
	 * A DUTY_CYCLE_EVENT value strictly above this suspends the handler; a value of exactly 50
	 * does not.
	 */
	public static final float MAX_AP_DUTYCYCLE = 50; // percent

	/**
	 * Thirty seconds, used both as the watchdog tick and as the stall threshold compared against
	 * lastStepTimestamp.
	 */
	protected static final long WATCHDOG_PERIOD = 1000 * 30;

	protected final int tolerableRepeatBytes;
	protected final Vertx vertx;
	/**
	 * Random per instance; it forms the caller id, and through it the event-bus addresses and the
	 * caller id given to every transaction.
	 */
	protected final String handlerId = UUID.randomUUID().toString();

	/**
	 * Pre-incremented by getNextTransactionId, so the first transaction created gets id 1.
	 */
	private int transactionId = 0;
	/**
	 * -1 means no suspension timer is pending; suspensionHandler resets it to -1 when the timer
	 * fires.
	 */
	private long suspendedTimerId = -1;

	/**
	 * Shared Vert.x local map of device objects; a device ID may have no entry, so every lookup
	 * here checks for null first.
	 */
	protected final LocalMap<String, ShareableHMIPDevice> deviceMap;
	/**
	 * Devices still taking part; abortDevice removes entries, and getDeviceIDs hands out this same
	 * set rather than a copy.
	 */
	protected final Set<String> deviceIDs = new HashSet<>();
	/**
	 * Per-device counts created lazily by incrementInternalErrorCounter; absent IDs read as zero.
	 */
	protected final Map<String, Integer> internalDeviceErrorCounter = new HashMap<>();
	protected final FirmwareImage firmwareImage;
	protected final ShareableHMIPAccessPoint accessPoint;
	protected final DeviceType deviceType;
	protected final byte updateId;

	/**
	 * Image address placed in continue frames by createContinueFrame; it must be set before
	 * CONTINUE is processed.
	 */
	protected int currentAddress;

	private HandlerState handlerState;
	/**
	 * Refreshed on every step and read by the watchdog to detect missing progress.
	 */
	private long lastStepTimestamp;
	private final long watchdogId;

	/**
	 * Filled in the constructor and emptied by unregister, so a second unregister finds no
	 * consumers left.
	 */
	private List<MessageConsumer<JsonObject>> messageConsumer = new ArrayList<>();

	public AbstractUpdateHandler(final Vertx vertx, final ShareableHMIPAccessPoint accessPoint,
			final FirmwareImage firmwareImage, final DeviceType deviceType, final Byte updateId,
			final Collection<HMIPDevice> devices) {
		this.vertx = vertx;

		this.deviceMap = this.vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
		this.accessPoint = accessPoint;
		this.firmwareImage = firmwareImage;
		// Float division keeps the fraction before truncation: a 1234-byte image gives 12.34 * 10
		// = 123.4, stored as 123.
		this.tolerableRepeatBytes = (int) ((firmwareImage.getFirmwareSize() / (float) 100) * TOLERABLE_REPEAT_BYTES_FRACTION);
		this.deviceType = deviceType;
		this.updateId = updateId;

		// Only IDs are kept; device objects are looked up in deviceMap each time they are needed.
		for (HMIPDevice device : devices) {
			deviceIDs.add(device.getID());
		}

		// Addresses include the caller id, so each handler instance receives only the
		// notifications addressed to it.
		messageConsumer.add(
				vertx.eventBus().consumer(HANDLER_NOTIFICATION_QUEUE_PREFIX + getCallerId(), handlerNotificationHandler));
		messageConsumer.add(
				vertx.eventBus().consumer(BACKEND_NOTIFICATION_QUEUE_PREFIX + getCallerId(), backendNotificationHandler));

		// The watchdog runs from construction onwards, before start has been called.
		watchdogId = vertx.setPeriodic(WATCHDOG_PERIOD, watchdogHandler);
	}

	/**
	 * true begins a fresh update at INIT and publishes TASK_STARTED; false resumes at CONTINUE
	 * with TASK_CONTINUED. The response is published before the first step runs.
	 */
	public void start(final boolean restart) {
		if (restart) {
			OTAUBaseHandlerResponseDTO handlerResponse = new OTAUBaseHandlerResponseDTO(this.handlerId,
					OTAUHandlerResponseCode.TASK_STARTED);
			vertx.eventBus().publish("firmware.update.handler.response", handlerResponse.toJson());
			performNextStep(HandlerState.INIT);
		} else {
			OTAUBaseHandlerResponseDTO handlerResponse = new OTAUBaseHandlerResponseDTO(this.handlerId,
					OTAUHandlerResponseCode.TASK_CONTINUED);
			vertx.eventBus().publish("firmware.update.handler.response", handlerResponse.toJson());
			performNextStep(HandlerState.CONTINUE);
		}
	}

	/**
	 * Cancels both the watchdog and any pending suspension timer in addition to removing the
	 * consumers.
	 */
	protected void unregister() {
		for (MessageConsumer<JsonObject> consumer : messageConsumer) {
			consumer.unregister();
		}
		messageConsumer.clear();
		vertx.cancelTimer(watchdogId);
		vertx.cancelTimer(suspendedTimerId);
	}

	/**
	 * The cancel transaction is queued before unregistering, so any later response to it reaches
	 * no consumer of this handler.
	 */
	public void abort() {

		createAndStartCancelTransaction();
		unregister();

		OTAUBaseHandlerResponseDTO handlerResponse = new OTAUBaseHandlerResponseDTO(this.handlerId,
				OTAUHandlerResponseCode.TASK_ABORTED);
		vertx.eventBus().publish("firmware.update.handler.response", handlerResponse.toJson());
	}

	/**
	 * Drops a single device and publishes a device-aborted response, unless it is the only
	 * remaining device, in which case the whole handler aborts.
	 */
	protected void abortDevice(String deviceID) {

		// when last device, abort handler instead
		if (this.deviceIDs.size() == 1 && this.deviceIDs.contains(deviceID)) {
			abort();
			return;
		}

		this.deviceIDs.remove(deviceID);

		OTAUBaseHandlerResponseDTO handlerResponse = new OTAUDeviceAbortedHandlerResponse(this.handlerId, deviceID);
		vertx.eventBus().publish("firmware.update.handler.response", handlerResponse.toJson());
	}

	/**
	 * Same teardown as abort with a different response code; unlike the SUSPENDED state, which
	 * only waits on a timer, this removes the consumers and the watchdog.
	 */
	public void suspend() {

		createAndStartCancelTransaction();
		unregister();

		OTAUBaseHandlerResponseDTO handlerResponse = new OTAUBaseHandlerResponseDTO(this.handlerId,
				OTAUHandlerResponseCode.TASK_SUSPENDED);
		vertx.eventBus().publish("firmware.update.handler.response", handlerResponse.toJson());
	}

	/**
	 * Reached through the DONE state; no cancel transaction is sent here.
	 */
	protected void finish() {

		unregister();
		OTAUBaseHandlerResponseDTO handlerResponse = new OTAUBaseHandlerResponseDTO(this.handlerId,
				OTAUHandlerResponseCode.TASK_FINISHED);
		vertx.eventBus().publish("firmware.update.handler.response", handlerResponse.toJson());
	}

	public ShareableHMIPAccessPoint getAccessPoint() {
		return accessPoint;
	}

	public String getHandlerId() {
		return handlerId;
	}

	protected HandlerState getHandlerState() {
		return handlerState;
	}

	protected void setHandlerState(HandlerState handlerState) {
		logger.trace("AP {}: State transition from {} to {}", this.accessPoint.getID(), this.handlerState, handlerState);
		this.handlerState = handlerState;
	}

	public Set<String> getDeviceIDs() {
		return this.deviceIDs;
	}

	/**
	 * Asks the rf.out.hmip worker to start processing the queue of the given access point.
	 */
	protected void startTransaction(String accessPointId) {
		vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPointId).toJson());
	}

	public String getCallerId() {
		return OTAU_HANDLER_CALLER_ID_PREFIX + handlerId;
	}

	protected int getNextTransactionId() {
		transactionId++;
		return transactionId;
	}

	protected int getCurrentTransactionId() {
		return transactionId;
	}

	/**
	 * The transaction factory takes a collection, so the single device is wrapped in a list.
	 */
	protected void createAndStartTransaction(final OTAUFrame frame, final IDevice device) {

		ArrayList<IDevice> devices = new ArrayList<>();
		devices.add(device);

		Transaction transaction = TransactionTaskFactory.createNewOTAUTransaction(this.accessPoint, frame, getCallerId(),
				getNextTransactionId(), devices);

		// will return true if transaction must be started immediately
		boolean mustBeStarted = this.accessPoint.getTransactionManager().addTransaction(transaction);
		if (mustBeStarted)
			startTransaction(this.accessPoint.getID());
	}

	/**
	 * Cancels the OTAU interval on the access point; used by both abort and suspend.
	 */
	public void createAndStartCancelTransaction() {

		Transaction transaction = TransactionTaskFactory.createCancelOTAUIntervallTransaction(this.accessPoint,
				getCallerId(), getNextTransactionId());

		// will return true if transaction must be started immediately
		boolean mustBeStarted = this.accessPoint.getTransactionManager().addTransaction(transaction);
		if (mustBeStarted)
			startTransaction(this.accessPoint.getID());
	}

	/**
	 * startNewInterval is passed through unchanged to the transaction factory.
	 */
	protected void createAndStartOtauIntervalTransaction(final OTAUFrame frame, boolean startNewInterval) {

		Transaction transaction = TransactionTaskFactory.createNewOTAUOnIntervallTransaction(this.accessPoint, frame,
				getCallerId(), getNextTransactionId(), startNewInterval);

		// will return true if transaction must be started immediately
		boolean mustBeStarted = this.accessPoint.getTransactionManager().addTransaction(transaction);
		if (mustBeStarted)
			startTransaction(this.accessPoint.getID());
	}

	protected OTAUFrame createInitFrame(final HMIPDevice device) {
		// Carries the manufacturer code and id of deviceType, the version triple and size of the
		// image, and updateId, together with the device's address and listener mode.
		return HomeMaticIPFrameFactory.createOtauInitCommand(new byte[3], ByteArrayUtils.getBytes(device.getAddress()),
				true, this.accessPoint.getApplicationSequenceNumber(), deviceType.getManufacturerCode(),
				deviceType.getId(), firmwareImage.getVersion().getMajor(), firmwareImage.getVersion().getMinor(),
				firmwareImage.getVersion().getPatch(), firmwareImage.getFirmwareSize(), updateId,
				device.getListenerMode());
	}

	protected OTAUFrame createContinueFrame(final HMIPDevice device) {
		// The frame carries currentAddress, so its value at call time decides where the device is
		// told to continue.
		return HomeMaticIPFrameFactory.createOtauUpdateConinueFrame(new byte[3],
				ByteArrayUtils.getBytes(device.getAddress()), true, this.accessPoint.getApplicationSequenceNumber(),
				updateId, false, currentAddress, device.getListenerMode());
	}

	protected OTAUFrame createEndFrame(final HMIPDevice device) {
		return HomeMaticIPFrameFactory.createOtauUpdateEndFrame(new byte[3],
				ByteArrayUtils.getBytes(device.getAddress()), false, this.accessPoint.getApplicationSequenceNumber(),
				updateId, false, device.getListenerMode());
	}

	protected abstract OTAUFrame createDataFrame(final HMIPDevice device);

	/**
	 * Minimum requested address over devices present in deviceMap, e.g. requests of 512 and 256
	 * give 256; Integer.MAX_VALUE when no device is present.
	 */
	protected int getLowestAddress() {
		int value = Integer.MAX_VALUE;

		for (String device : deviceIDs) {
			if (deviceMap.get(device) == null) {
				continue;
			}
			int currentValue = deviceMap.get(device).getDeviceUpdateMetaData().getRequestedAddress();

			if (currentValue < value) {
				value = currentValue;
			}
		}

		return value;
	}

	/**
	 * Writes the same address to every participating device found in deviceMap, skipping IDs
	 * without an entry.
	 */
	protected void setRequestedAddress(int requestedAddress) {
		for (String device : deviceIDs) {
			if (deviceMap.get(device) == null) {
				continue;
			}
			deviceMap.get(device).getDeviceUpdateMetaData().setRequestedAddress(requestedAddress);
		}
	}

	/**
	 * true only if every present device reports continuable; true as well when none is present.
	 */
	protected boolean isContinuable() {
		for (String device : deviceIDs) {

			if (deviceMap.get(device) == null) {
				continue;
			}

			if (!deviceMap.get(device).getDeviceUpdateMetaData().isContinuable()) {
				return false;
			}
		}
		return true;
	}

	protected abstract void processEventResponse(HMIPDevice device, OTAUFrame frame);

	protected abstract void processTransactionResponse(HMIPDevice device, OTAUFrame frame);

	/**
	 * Only the two OTAU frame notification types are handled; every other type is ignored.
	 */
	protected Handler<Message<JsonObject>> handlerNotificationHandler = new Handler<Message<JsonObject>>() {
		@Override
		public void handle(Message<JsonObject> message) {

			OTAUBaseNotificationDTO otauBaseNotificationDTO = new OTAUBaseNotificationDTO();
			otauBaseNotificationDTO.init(message.body());

			switch (otauBaseNotificationDTO.getNotificationType()) {
			case FIRMWARE_UPDATE_OTAU_FRAME_EVENT:
			case FIRMWARE_UPDATE_TRANSACTION_COMMAND_RESPONSE: {
				OTAUGenericDeviceFrameDTO event = new OTAUGenericDeviceFrameDTO();
				event.init(message.body());

				// Unknown devices are dropped before parsing, so the subclass callbacks always
				// receive a non-null device.
				if (deviceMap.get(event.getDeviceId()) == null) {
					logger.warn("AP {}: OTAU Frame from device {} could not be mapped to a device object",
							accessPoint.getID(), event.getDeviceId());
					return;
				}

				try {
					// A frame that is not an OTAUFrame fails the cast and is logged by the catch
					// below, like any parse error.
					OTAUFrame frame = (OTAUFrame) HomeMaticIPFrameFactory.parseFrameData(event.getFrameData());

					if (otauBaseNotificationDTO.getNotificationType() == OTAUNotificationType.FIRMWARE_UPDATE_TRANSACTION_COMMAND_RESPONSE) {
						processTransactionResponse(deviceMap.get(event.getDeviceId()), frame);
					} else {
						processEventResponse(deviceMap.get(event.getDeviceId()), frame);
					}

				} catch (Exception e) {
					logger.warn("AP {}: OTAU Frame from device {} could not be parsed {}", accessPoint.getID(),
							event.getDeviceId(), e);
				}
			}
				break;

			default:
				break;
			}
		}
	};

	protected Handler<Message<JsonObject>> backendNotificationHandler = new Handler<Message<JsonObject>>() {
		@Override
		public void handle(Message<JsonObject> message) {
			BaseNotificationDTO baseDTO = new BaseNotificationDTO();
			baseDTO.init(message.body());
			processBackendNotification(baseDTO, message.body());
		}
	};

	/**
	 * Clears the id first so that performNextStep does not try to cancel a timer that has already
	 * fired, then lets the subclass decide in UNKNOWN.
	 */
	protected Handler<Long> suspensionHandler = new Handler<Long>() {
		@Override
		public void handle(Long timerID) {
			suspendedTimerId = -1;
			performNextStep(HandlerState.UNKNOWN);
		}
	};

	/**
	 * Connection changes suspend the handler, high duty cycle suspends it, the listed data and
	 * config types are ignored, and everything else goes to the subclass.
	 */
	private void processBackendNotification(BaseNotificationDTO baseNotification, JsonObject rawNotification) {
		switch (baseNotification.getNotificationType()) {
		case ACCESS_POINT_DISCONNECTED:
		case ACCESS_POINT_CONNECTED:
			logger.debug("AP {}: AccessPoint connection state changed will suspend handler", accessPoint.getID());
			suspend();
			break;

		case DUTY_CYCLE_EVENT:
			AccessPointDutyCycleNotificationDTO notification = new AccessPointDutyCycleNotificationDTO();
			notification.init(rawNotification);
			// For example, a reported value of 60 exceeds 50 and suspends the handler.
			if (notification.getDutyCycleValue() > MAX_AP_DUTYCYCLE) {
				logger.debug("AP {}: AccessPoint duty cycle exceeds threshold of {} will suspend handler",
						accessPoint.getID(), MAX_AP_DUTYCYCLE);
				suspend();
			}
			return;
		case RECEIVED_STATUS_DATA:
		case RECEIVED_STATUS_DATA_TRANSACTION:
		case RECEIVED_CONFIG_DATA:
		case RESPONSE_CONFIG_DATA:
		case RESPONSE_STATUS_DATA:
		case RESPONSE_SERVICE_DATA:
		case RESPONSE_SERVICE_DATA_FINISHED:
		case RESPONSE_LINK_LIST:
		case DEVICE_CONFIGURATION_PENDING_CHANGED:
			return;
		default:
			processBackendNotificationHandlerImplementation(baseNotification, rawNotification);
			return;
		}
	}

	protected abstract void processBackendNotificationHandlerImplementation(BaseNotificationDTO baseNotification,
			JsonObject rawNotification);

	/**
	 * The suspension timer is armed only on the transition into SUSPENDED; entering SUSPENDED
	 * again while already suspended does not restart it.
	 */
	protected void performNextStep(HandlerState state) {

		if (getHandlerState() != HandlerState.SUSPENDED && state == HandlerState.SUSPENDED) {
			if (suspendedTimerId != -1) {
				vertx.cancelTimer(suspendedTimerId);
			}
			suspendedTimerId = vertx.setTimer(SUSPENSION_TIME, suspensionHandler);
		}

		setHandlerState(state);
		performNextStep();
	}

	protected abstract void sendEnd(boolean initial);

	protected abstract void sendContinue(boolean initial);

	protected abstract void sendInit(boolean initial);

	protected abstract void sendData(boolean initial);

	protected abstract void resolveUnknown();

	/**
	 * The boolean passed is true for the entry states (INIT, CONTINUE, SEND, END) and false for
	 * their follow-up states; SUSPENDED reaches the default branch and sends nothing.
	 */
	private void performNextStep() {

		// Refreshed even for SUSPENDED, so the watchdog measures from the moment of suspension.
		lastStepTimestamp = System.currentTimeMillis();

		switch (getHandlerState()) {

		case CONTINUE:
			sendContinue(true);
			break;
		case CONTINUING:
			sendContinue(false);
			break;
		case DONE:
			finish();
			break;
		case END:
			sendEnd(true);
			break;
		case ENDING:
			sendEnd(false);
			break;
		case INIT:
			sendInit(true);
			break;
		case INITIALISING:
			sendInit(false);
			break;
		case SEND:
			sendData(true);
			break;
		case SENDING:
			sendData(false);
			break;
		case UNKNOWN:
			resolveUnknown();
			break;
		default:
			break;
		}

	}

	/**
	 * Creates the entry at zero on first use, so the first error for a device stores 1.
	 */
	protected void incrementInternalErrorCounter(final String deviceID) {
		if (!internalDeviceErrorCounter.containsKey(deviceID)) {
			internalDeviceErrorCounter.put(deviceID, 0);
		}
		internalDeviceErrorCounter.put(deviceID, internalDeviceErrorCounter.get(deviceID) + 1);
	}

	protected int getInternalErrorCounter(final String deviceID) {
		if (internalDeviceErrorCounter.containsKey(deviceID)) {
			return internalDeviceErrorCounter.get(deviceID);
		}
		return 0;
	}

	/**
	 * watchdogErrors belongs to this handler instance and is never reset here, so stalls
	 * accumulate over the handler's whole lifetime.
	 */
	protected Handler<Long> watchdogHandler = new Handler<Long>() {
		private int watchdogErrors = 0;

		@Override
		public void handle(Long timerID) {
			logger.trace("AP {}: otau handler watchdog running check", handlerId);

			long delay = System.currentTimeMillis() - lastStepTimestamp;

			// With period and threshold both 30 seconds, a stall is noticed on the first tick more
			// than 30 seconds after the last step; the 21st such stall aborts.
			if (delay > WATCHDOG_PERIOD) {
				watchdogErrors++;
				if (watchdogErrors > TOLERABLE_HANDLER_ERROR_COUNT) {
					logger.debug("AP {}: Watchdog detected more than {} errors and will abort handler",
							accessPoint.getID(), TOLERABLE_HANDLER_ERROR_COUNT);
					abort();
				} else {
					logger.debug(
							"AP {}: Watchdog detected missing progress, moving handler to state unknown - errorcount {}",
							accessPoint.getID(), watchdogErrors);
					performNextStep(HandlerState.UNKNOWN);
				}
			}
		}
	};

	public FirmwareImage getFirmwareImage() {
		return firmwareImage;
	}

	public byte getUpdateId() {
		return updateId;
	}

}
