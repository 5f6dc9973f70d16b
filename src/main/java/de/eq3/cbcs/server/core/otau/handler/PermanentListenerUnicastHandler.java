/*
 * Runs an over-the-air firmware update for a single device in permanent-listener mode through one
 * access point, as a state machine built on AbstractUpdateHandler. Transaction responses to init,
 * continue and end frames move the handler through INITIALISING, CONTINUING and ENDING into SEND,
 * INIT, DONE or UNKNOWN. Event responses that arrive during interval sending move it between
 * SENDING and END. Backend notifications can queue, retry or abort the work. The shared
 * currentAddress field holds the device's next expected image offset; the response handlers set
 * it, and createDataFrame reads it to pick the chunk it sends.
 */
package de.eq3.cbcs.server.core.otau.handler;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.otau.util.FirmwareImage;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelParameterNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.Collection;

public class PermanentListenerUnicastHandler extends AbstractUpdateHandler {

	private static IEQ3Logger logger = EQ3LoggerFactory
			.getLogger(PermanentListenerUnicastHandler.class);

	/**
	 * Target of every frame and transaction this handler sends. It is the first element of the
	 * constructor's collection, and any other devices in that collection are ignored here.
	 */
	protected final HMIPDevice device;

	public PermanentListenerUnicastHandler(Vertx vertx,
			ShareableHMIPAccessPoint accessPoint, FirmwareImage firmwareImage,
			DeviceType deviceType, Byte updateId, Collection<HMIPDevice> devices) {
		super(vertx, accessPoint, firmwareImage, deviceType, updateId, devices);
		// An empty collection makes next() throw NoSuchElementException, so callers must pass at
		// least one device.
		device = devices.iterator().next();
	}

	@Override
	protected void processEventResponse(HMIPDevice hmipDevice, OTAUFrame frame) {
		switch (frame.getAnswer().getStatusType()) {
		case ACK:
			// Logging is throttled to every hundredth chunk, using the address before it is
			// updated. With a chunk size of 128, address 12800 gives chunk 100 and is logged,
			// while 12928 gives chunk 101 and is not.
			if ((currentAddress / firmwareImage.getChunkSize()) % 100 == 0) {
				logger.debug(
						"AP {}: Event: Device {} acknowledged update frame(s). Current {} - next Expected {} of image size {}",
						accessPoint.getID(), hmipDevice.getID(), currentAddress,
						frame.getAnswer().getExpectedImageDataAddress(),
						firmwareImage.getImageDataSize());
			}
			currentAddress = frame.getAnswer().getExpectedImageDataAddress();
			// The device's expected address is clamped to the firmware size before ending. With a
			// firmware size of 1000, an expected address of 1024 stores 1000 and moves to END.
			if (currentAddress >= firmwareImage.getFirmwareSize()) {
				currentAddress = firmwareImage.getFirmwareSize();
				// no more data to send -> end
				performNextStep(HandlerState.END);
			} else {
				// Only a switch into SENDING triggers a step, so repeated acks during streaming do
				// not restart the interval transaction.
				if (getHandlerState() != HandlerState.SENDING) {
					performNextStep(HandlerState.SENDING);
				}
			}
			break;
		case NAK_MISSING_UPDATE_FRAME:
			logger.debug(
					"AP {}: Event: Device {} missed update frame(s). Current {} - next Expected {} of image size {}",
					accessPoint.getID(), hmipDevice.getID(), currentAddress,
					frame.getAnswer().getExpectedImageDataAddress(),
					firmwareImage.getImageDataSize());
			incrementInternalErrorCounter(hmipDevice.getID());
			// The error counter is raised before it is checked, so the eleventh NAK for a device
			// aborts. A rewind is accepted only if the device asks to go back by at most
			// tolerableRepeatBytes. For example, current 2048, expected 1920 and a tolerance of
			// 256 give a difference of 128, which is accepted. An expected address ahead of
			// current gives a negative difference and also passes.
			if ((currentAddress
					- frame.getAnswer().getExpectedImageDataAddress()) <= tolerableRepeatBytes
					&& getInternalErrorCounter(hmipDevice.getID()) <= 10) {
				currentAddress = frame.getAnswer().getExpectedImageDataAddress();
				performNextStep(HandlerState.SENDING);
			} else {
				abort();
			}
			break;
		default:
			logger.debug("AP {}: Event: Unhandled response - {}",
					accessPoint.getID(), frame.getAnswer().getStatusType());
			performNextStep(HandlerState.UNKNOWN);
			break;
		}
	}

	@Override
	protected void processTransactionResponse(HMIPDevice hmipDevice,
			OTAUFrame frame) {
		// Responses are dispatched first by handler state, then by the frame type being answered,
		// then by status. Any combination not listed ends in UNKNOWN.
		switch (getHandlerState()) {
		case INITIALISING:
			switch (frame.getAnswer().getAnswerToFrameType()) {
			case UPDATE_INIT:
				switch (frame.getAnswer().getStatusType()) {
				case ACK:
					logger.debug(
							"AP {}: Transaction: Device {} acknowledged init. Current {} - next Expected {} of image size {}",
							accessPoint.getID(), hmipDevice.getID(),
							currentAddress,
							frame.getAnswer().getExpectedImageDataAddress(),
							firmwareImage.getImageDataSize());
					// The init ack may carry a non-zero expected address, and that value, not 0,
					// becomes the starting offset for data.
					currentAddress = frame.getAnswer()
							.getExpectedImageDataAddress();
					performNextStep(HandlerState.SEND);
					break;
				default:
					logger.debug(
							"AP {}: Transaction: State {} got unhandled response: {}",
							accessPoint.getID(), getHandlerState(),
							frame.getAnswer().getStatusType());
					performNextStep(HandlerState.UNKNOWN);
					break;
				}
				break;
			default:
				logger.debug(
						"AP {}: Transaction: State {} got unhandled answer to frametype: {}",
						accessPoint.getID(), getHandlerState(), frame
								.getAnswer().getAnswerToFrameType());
				performNextStep(HandlerState.UNKNOWN);
				break;
			}
			break;
		case CONTINUING:
			switch (frame.getAnswer().getAnswerToFrameType()) {
			case UPDATE_DATA:
			case UPDATE_CONTINUE:
				switch (frame.getAnswer().getStatusType()) {
				case ACK:
					logger.debug(
							"AP {}: Transaction: Device {} acknowledged continue. Current {} - next Expected {} of image size {}",
							accessPoint.getID(), hmipDevice.getID(),
							currentAddress,
							frame.getAnswer().getExpectedImageDataAddress(),
							firmwareImage.getImageDataSize());
					// An ack just adopts the device's expected address, and the SEND step below
					// follows.
					currentAddress = frame.getAnswer()
							.getExpectedImageDataAddress();
					break;
				case NAK_MISSING_UPDATE_FRAME:
					logger.debug(
							"AP {}: Transaction: Device {} missed update frame(s). Current {} - next Expected {} of image size {}",
							accessPoint.getID(), hmipDevice.getID(),
							currentAddress,
							frame.getAnswer().getExpectedImageDataAddress(),
							firmwareImage.getImageDataSize());
					incrementInternalErrorCounter(hmipDevice.getID());
					if ((currentAddress
							- frame.getAnswer()
									.getExpectedImageDataAddress()) <= tolerableRepeatBytes
							&& getInternalErrorCounter(hmipDevice.getID()) <= 10) {
						currentAddress = frame.getAnswer()
								.getExpectedImageDataAddress();
					} else {
						// The return skips the SEND step after the inner switch.
						abort();
						return;
					}
					break;
				case NAK:
					logger.debug(
							"AP {}: Transaction: Device {} cannot continue update. Expected {}",
							accessPoint.getID(), hmipDevice.getID(), frame
									.getAnswer().getExpectedImageDataAddress());
					incrementInternalErrorCounter(hmipDevice.getID());
					// A plain NAK restarts from INIT only while little data has gone out, meaning
					// currentAddress is at most tolerableRepeatBytes. Otherwise the update aborts.
					// Both paths return so no SEND follows.
					if (currentAddress <= tolerableRepeatBytes
							&& getInternalErrorCounter(hmipDevice.getID()) <= 10) {
						performNextStep(HandlerState.INIT);
					} else {
						abort();
					}
					return;
				default:
					logger.debug(
							"AP {}: Transaction: State {} got unhandled response: {}",
							accessPoint.getID(), getHandlerState(), frame
									.getAnswer().getStatusType());
					performNextStep(HandlerState.UNKNOWN);
					return;
				}
				// Only an ACK or an accepted missing-frame NAK reaches this point.
				performNextStep(HandlerState.SEND);
				break;
			default:
				logger.debug(
						"AP {}: Transaction: State {} got unhandled answer to frametype: {}",
						accessPoint.getID(), getHandlerState(), frame
								.getAnswer().getAnswerToFrameType());
				performNextStep(HandlerState.UNKNOWN);
				break;
			}
			break;
		// ENDING and END share one handler, so an end answer is processed whichever of the two
		// states is current.
		case ENDING:
		case END:
			switch (frame.getAnswer().getAnswerToFrameType()) {
			case UPDATE_END:
				switch (frame.getAnswer().getStatusType()) {
				case ACK:
					logger.debug(
							"AP {}: Transaction: Device {} acknowledged end. Current {} - next Expected {}",
							accessPoint.getID(), hmipDevice.getID(),
							currentAddress,
							frame.getAnswer().getExpectedImageDataAddress());
					performNextStep(HandlerState.DONE);
					break;
				case NAK_MISSING_UPDATE_FRAME:
					logger.debug(
							"AP {}: Transaction: Device {} missed update frame(s). Current {} - next Expected {}",
							accessPoint.getID(), hmipDevice.getID(),
							currentAddress,
							frame.getAnswer().getExpectedImageDataAddress());
					// Missing frames at the end are handled without a tolerance or counter check.
					// The address is rewound to the device's expected offset and the update
					// continues from there.
					incrementInternalErrorCounter(hmipDevice.getID());
					currentAddress = frame.getAnswer()
							.getExpectedImageDataAddress();
					performNextStep(HandlerState.CONTINUE);
					break;
				case NAK:
					logger.debug(
							"AP {}: Transaction: Device {} cannot end update. next Expected {}",
							accessPoint.getID(), hmipDevice.getID(), frame
									.getAnswer().getExpectedImageDataAddress());
					incrementInternalErrorCounter(hmipDevice.getID());
					// This uses the same rule as a NAK while continuing: restart from INIT only
					// near the start of the image and within 10 errors, otherwise abort.
					if (currentAddress <= tolerableRepeatBytes
							&& getInternalErrorCounter(hmipDevice.getID()) <= 10) {
						performNextStep(HandlerState.INIT);
					} else {
						abort();
					}
					break;
				default:
					logger.debug(
							"AP {}: Transaction: State {} got unhandled response: {}",
							accessPoint.getID(), getHandlerState(), frame
									.getAnswer().getStatusType());
					performNextStep(HandlerState.UNKNOWN);
					break;
				}
				break;
			default:
				logger.debug(
						"AP {}: Transaction: State {} got unhandled answer to frametype: {}",
						accessPoint.getID(), getHandlerState(), frame
								.getAnswer().getAnswerToFrameType());
				performNextStep(HandlerState.UNKNOWN);
				break;

			}
			break;
		// States such as SENDING, DONE or UNKNOWN expect no transaction answer, and any answer
		// received in them is treated as unknown.
		default:
			logger.debug(
					"AP {}: Transaction: State {} no transaction response expected in this state {} {}",
					accessPoint.getID(), getHandlerState(), frame.getAnswer()
							.getAnswerToFrameType(), frame.getAnswer()
							.getStatusType());
			performNextStep(HandlerState.UNKNOWN);
			break;
		}
	}

	@Override
	protected OTAUFrame createDataFrame(HMIPDevice device) {
		// Builds a data frame for the chunk at currentAddress. It uses a three-byte zero field,
		// the device address as bytes, the access point's application sequence number, this
		// update's id and permanent-listener mode.
		return HomeMaticIPFrameFactory.createOtauUpdateDataFrame(
				new byte[] { 0, 0, 0 }, ByteArrayUtils.getBytes(device
						.getAddress()), false,
				accessPoint.getApplicationSequenceNumber(), updateId, false,
				currentAddress, firmwareImage.getImageChunk(currentAddress),
				ListenerMode.PERMANENT_LISTENER, true);
	}

	@Override
	protected void processBackendNotificationHandlerImplementation(
			BaseNotificationDTO baseNotification, JsonObject rawNotification) {
		switch (baseNotification.getNotificationType()) {
		case RESPONSE_ACK:
			switch (getHandlerState()) {
			case SENDING:
				// Only an ack from the interval transaction, with caller id otau.interval.response
				// and request id -1, moves SENDING to SENDING_QUEUED. Other acks, or acks in other
				// states, are ignored.
				if (baseNotification.getCallerId().equals(
						"otau.interval.response")
						&& baseNotification.getRequestId() == -1) {
					setHandlerState(HandlerState.SENDING_QUEUED);
				}
				break;
			default:
				break;
			}
			break;
		case UNREACH:
			DeviceNotificationDTO deviceDTO = new DeviceNotificationDTO();
			deviceDTO.init(rawNotification);
			// An unreachable notice is acted on when it names a device or comes from the interval
			// transaction. A notice that does neither is only logged.
			if (deviceDTO.getDeviceId() != null
					|| (baseNotification.getCallerId().equals(
							"otau.interval.response") && baseNotification
							.getRequestId() == -1)) {
				String deviceId = deviceDTO.getDeviceId();
				if (deviceId == null) {
					// A notice from the interval transaction without a device id is charged to
					// this handler's own device.
					deviceId = device.getID();
				}
				logger.debug(
						"AP {}: Backend Notification: Device {} is unreachable",
						accessPoint.getID(), deviceId);
				incrementInternalErrorCounter(deviceId);
				// The same per-device counter as the NAK handling is used here, so unreachability
				// and NAKs add up together toward the limit of 10.
				if (getInternalErrorCounter(deviceId) > 10) {
					abort();
				} else {
					// Below the limit, the step that was in progress is retried. Any other state,
					// such as SENDING, resumes through CONTINUING.
					switch (getHandlerState()) {
					case INITIALISING:
						// should be in init handling
						performNextStep(HandlerState.INIT);
						break;
					case CONTINUING:
						// should be in continue handling
						performNextStep(HandlerState.CONTINUING);
						break;
					case ENDING:
						// should be in end handling
						performNextStep(HandlerState.END);
						break;
					default:
						performNextStep(HandlerState.CONTINUING);
						break;
					}
				}
			} else {
				logger.debug(
						"AP {}: Backend Notification: Any device is unreachable",
						accessPoint.getID());
			}
			break;
		case DEVICE_EXCLUDED:
			deviceDTO = new DeviceNotificationDTO();
			deviceDTO.init(rawNotification);
			// Any notice carrying a device id aborts the update; the id is not compared with this
			// handler's device. A notice without an id is only logged.
			if (deviceDTO.getDeviceId() != null) {
				logger.debug(
						"AP {}: Backend Notification: Device {} was excluded",
						accessPoint.getID(), deviceDTO.getDeviceId());
				abort();
			} else {
				logger.debug(
						"AP {}: Backend Notification: Device {} was excluded",
						accessPoint.getID(), "UNKNOWN");
			}
			break;
		// Timeouts and unknown-parameter notices are only logged and leave the state unchanged.
		case TIMEOUT:
			logger.debug("AP {}: Backend Notification: TIMEOUT. Caller {} Request {}",
					accessPoint.getID(),
					baseNotification.getCallerId(), baseNotification.getRequestId());
			break;
		case UNKNOWN_PARAMETER:
			DeviceChannelParameterNotificationDTO deviceCPNDTO = new DeviceChannelParameterNotificationDTO();
			deviceCPNDTO.init(rawNotification);
			logger.debug(
					"AP {}: Backend Notification: Got {} for Device {} : {} - {}",
					accessPoint.getID(), baseNotification.getNotificationType(),
					deviceCPNDTO.getDeviceId(), deviceCPNDTO.getChannelIndex(),
					deviceCPNDTO.getParameterName());
			break;
		default:
			logger.debug("AP {}: Backend Notification: Got unhandled Notification: {}", 
					accessPoint.getID(), baseNotification.getNotificationType());
			break;
		}
	}

	@Override
	protected void sendEnd(boolean force) {
		// The state is set before the transaction starts so that the end answer is routed to the
		// ENDING branch.
		setHandlerState(HandlerState.ENDING);
		OTAUFrame frame = createEndFrame(device);
		createAndStartTransaction(frame, device);
	}

	@Override
	protected void sendContinue(boolean force) {
		setHandlerState(HandlerState.CONTINUING);
		OTAUFrame frame = null;
		// Permanent listeners are continued by resending the data frame at currentAddress. Other
		// listener modes get a continue frame instead.
		if (device.getListenerMode() == ListenerMode.PERMANENT_LISTENER) {
			frame = createDataFrame(device);
		} else {
			frame = createContinueFrame(device);
		}
		createAndStartTransaction(frame, device);
	}

	@Override
	protected void sendInit(boolean force) {
		setHandlerState(HandlerState.INITIALISING);
		// The address is reset before init, and the device's init ack then sets the real starting
		// offset.
		currentAddress = 0;
		OTAUFrame frame = createInitFrame(device);
		createAndStartTransaction(frame, device);
	}

	@Override
	protected void sendData(boolean start) {
		// Entering SENDING from any other state forces a fresh start. Both branches build the same
		// data frame and differ only in the flag given to the interval transaction.
		if (getHandlerState() != HandlerState.SENDING) {
			start = true;
			setHandlerState(HandlerState.SENDING);
		}
		if (start) {
			OTAUFrame frame = createDataFrame(device);
			createAndStartOtauIntervalTransaction(frame, true);
		} else {
			OTAUFrame frame = createDataFrame(device);
			createAndStartOtauIntervalTransaction(frame, false);
		}
	}

	@Override
	protected void resolveUnknown() {
		// An unknown state is resolved by continuing, which sends a frame at currentAddress and
		// resynchronises with the device's expected address.
		performNextStep(HandlerState.CONTINUE);
	}
}
