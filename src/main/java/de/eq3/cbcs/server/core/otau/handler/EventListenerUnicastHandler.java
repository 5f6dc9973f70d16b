/*
 * Runs an over-the-air firmware update for a single device in permanent listener mode, as a state
 * machine built on the inherited update handler. Each send method first sets the matching
 * INITIALISING, CONTINUING, ENDING or SENDING state, so that processTransactionResponse can read
 * the device's answer against that state and choose the next step through performNextStep. Image
 * data goes out in an interval transaction whose acknowledgements arrive through
 * processEventResponse, which keeps the shared currentAddress at the offset the device asks for
 * and switches to END once the firmware size is reached. Missed-frame answers rewind
 * currentAddress, but a gap larger than tolerableRepeatBytes or more than ten internal errors for
 * the device aborts the update. Backend notifications can queue, retry, suspend or abort the
 * handler.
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

/**
 * The listener unicast update handler is used to send an update to devices
 * which are set into permanent listening mode
 *
 */
public class EventListenerUnicastHandler extends AbstractUpdateHandler {

    // Logger
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(EventListenerUnicastHandler.class);

    // We update only one device. Retrieved by constructor
    protected final HMIPDevice device;

    // How many timeouts occurred
    private int timeoutCount = 0;


    /**
     * Constructor
     *
     * @param vertx
     * @param accessPoint
     * @param firmwareImage
     * @param updateId
     * @param devices
     */
    public EventListenerUnicastHandler(Vertx vertx, ShareableHMIPAccessPoint accessPoint,
                                       FirmwareImage firmwareImage, DeviceType deviceType, Byte updateId, Collection<HMIPDevice> devices) {
        // The whole collection goes to the base class, but only its first element becomes the
        // target device. An empty collection makes iterator().next() throw NoSuchElementException
        // after the super call.
        super(vertx, accessPoint, firmwareImage, deviceType, updateId, devices);

        // We assume, that there is only one device within that collection
        // and use the first one
        this.device = devices.iterator().next();
    }


    /* processEventResponse ***************************************************/

    /**
     * This implementation react on the status of the packet
     *
     * @param hmipDevice
     * @param frame
     */
    @Override
    protected void processEventResponse(HMIPDevice hmipDevice, OTAUFrame frame) {

        // Event responses arrive while data is being streamed. Only ACK and
        // NAK_MISSING_UPDATE_FRAME move the transfer forward or back; any other status switches
        // the handler to UNKNOWN.
        switch (frame.getAnswer().getStatusType()) {

            case ACK:

                // Log only every 100th chunk
                if ((this.currentAddress / this.firmwareImage.getChunkSize()) % 100 == 0) {
                    // The check uses the address before it is updated. With a chunk size of 16,
                    // addresses 1600 to 1615 give chunk index 100, so they log, while 1616 gives
                    // index 101 and does not.
                    logger.debug("AP {}: Event: Device {} acknowledged update frame(s). Current {} - next Expected {} of image size {}",
                            this.accessPoint.getID(), hmipDevice.getID(), this.currentAddress, frame.getAnswer().getExpectedImageDataAddress(),
                            this.firmwareImage.getImageDataSize());
                }

                // Take over the position expected by the device
                this.currentAddress = frame.getAnswer().getExpectedImageDataAddress();

                // Check whether the whole firmware has been transferred
                if (this.currentAddress >= this.firmwareImage.getFirmwareSize()) {
                    // Clamp position to the firmware size
                    this.currentAddress = this.firmwareImage.getFirmwareSize();

                    // And end the update
                    performNextStep(HandlerState.END);
                } else {
                    // Once the expected address is below the firmware size, sending only has to be
                    // requested again when the state has left SENDING, for example after a
                    // RESPONSE_ACK set SENDING_QUEUED. While still in SENDING, only the address is
                    // advanced here.
                    if (getHandlerState() != HandlerState.SENDING) {
                        performNextStep(HandlerState.SENDING);
                    }
                }

                break;

            case NAK_MISSING_UPDATE_FRAME:

                logger.debug("AP {}: Event: Device {} missed update frame(s). Current {} - next Expected {} of image size {}",
                        this.accessPoint.getID(), hmipDevice.getID(), this.currentAddress, frame.getAnswer().getExpectedImageDataAddress(),
                        this.firmwareImage.getImageDataSize());

                // Increase internal error counter
                incrementInternalErrorCounter(hmipDevice.getID());

                // A positive value is how far the device lags behind the sender. With
                // currentAddress 2048 and an expected address of 1536, behind is 512. If the
                // device expects more than was sent, the value is negative and can never exceed
                // the tolerance.
                int behind = this.currentAddress - frame.getAnswer().getExpectedImageDataAddress();

                // The error counter was raised just above, so the eleventh missed-frame or NAK
                // report for this device aborts the update, as does any lag larger than
                // tolerableRepeatBytes.
                if ((behind > this.tolerableRepeatBytes) || (getInternalErrorCounter(hmipDevice.getID()) > 10)) {
                    // Abort update
                    abort();
                } else {
                    // Go to position where device has missed update frames
                    // Continuing at new position
                    this.currentAddress = frame.getAnswer().getExpectedImageDataAddress();
                    // Sending restarts from the rewound address, so createDataFrame reads the
                    // chunk the device is missing.
                    performNextStep(HandlerState.SENDING);
                }

                break;

            default:
                logger.debug("AP {}: Event: Unhandled response - {}", this.accessPoint.getID(), frame.getAnswer().getStatusType());
                performNextStep(HandlerState.UNKNOWN);
                break;

        }
    }


    /* processTransactionResponse *********************************************/

    /**
     * Handles the responses to init, continue and end transactions
     *
     * @param hmipDevice
     * @param frame
     */
    @Override
    protected void processTransactionResponse(HMIPDevice hmipDevice, OTAUFrame frame) {

        // Step depends on current state
        switch (getHandlerState()) {

            // sendInit sets this state, so an answer here is expected to acknowledge UPDATE_INIT.
            case INITIALISING:

                switch (frame.getAnswer().getAnswerToFrameType()) {

                    case UPDATE_INIT:

                        switch (frame.getAnswer().getStatusType()) {

                            // The device reports the offset it wants next, and data sending starts
                            // there instead of at a fixed zero.
                            case ACK:
                                logger.debug("AP {}: Transaction: Device {} acknowledged init. Current {} - next Expected {} of image size {}",
                                        this.accessPoint.getID(), hmipDevice.getID(), this.currentAddress, frame.getAnswer().getExpectedImageDataAddress(),
                                        this.firmwareImage.getImageDataSize());

                                // Take over the position expected by the device
                                this.currentAddress = frame.getAnswer().getExpectedImageDataAddress();

                                // Next we send update data
                                performNextStep(HandlerState.SEND);
                                break;

                            default:
                                logger.debug("AP {}: OTAU Handler {}: Transaction: State {} got unhandled response: {}", hmipDevice.getAccessPoint().getID(), this.handlerId, getHandlerState(), frame.getAnswer().getStatusType());
                                performNextStep(HandlerState.UNKNOWN);
                                break;
                        }
                        break;

                    default:
                        logger.debug("AP {}: Transaction: State {} got unhandled answer to frametype: {}",
                                this.accessPoint.getID(), getHandlerState(), frame.getAnswer().getAnswerToFrameType());
                        performNextStep(HandlerState.UNKNOWN);
                        break;
                }
                break;


            // sendContinue sets this state but sends a data frame rather than a separate continue
            // frame. For that reason both UPDATE_CONTINUE and UPDATE_DATA answers are accepted
            // here.
            case CONTINUING:

                switch (frame.getAnswer().getAnswerToFrameType()) {

                    // An empty case falls through to UPDATE_DATA, so both frame types share the
                    // status handling below.
                    case UPDATE_CONTINUE:

                    case UPDATE_DATA:

                        switch (frame.getAnswer().getStatusType()) {

                            case ACK:
                                logger.debug("AP {}: Transaction: Device {} acknowledged continue. Current {} - next Expected {} of image size {}",
                                        this.accessPoint.getID(), hmipDevice.getID(), this.currentAddress, frame.getAnswer().getExpectedImageDataAddress(),
                                        this.firmwareImage.getImageDataSize());

                                // Take over the position expected by the device
                                this.currentAddress = frame.getAnswer().getExpectedImageDataAddress();
                                break;

                            case NAK_MISSING_UPDATE_FRAME:
                                logger.debug("AP {}: Transaction: Device {} missed update frame(s). Current {} - next Expected {} of image size {}",
                                        this.accessPoint.getID(), hmipDevice.getID(), this.currentAddress, frame.getAnswer().getExpectedImageDataAddress(),
                                        this.firmwareImage.getImageDataSize());

                                // Increase internal error counter
                                incrementInternalErrorCounter(hmipDevice.getID());

                                // The same lag rule applies as for event responses: behind is the
                                // sent address minus the address the device expects, compared with
                                // tolerableRepeatBytes.
                                int behind = this.currentAddress - frame.getAnswer().getExpectedImageDataAddress();

                                if ((behind > this.tolerableRepeatBytes) || (getInternalErrorCounter(hmipDevice.getID()) > 10)) {
                                    // Abort update
                                    abort();
                                    // Returning here skips the SEND step that follows the inner
                                    // switch, so nothing more is sent after an abort.
                                    return;
                                } else {
                                    // Go to position where device has missed update frames
                                    this.currentAddress = frame.getAnswer().getExpectedImageDataAddress();
                                }

                                break;

                            case NAK:
                                logger.debug("AP {}: Transaction: Device {} cannot continue update. Expected {}",
                                        this.accessPoint.getID(), hmipDevice.getID(), frame.getAnswer().getExpectedImageDataAddress());

                                // Increase internal error counter
                                incrementInternalErrorCounter(hmipDevice.getID());

                                // A restart from INIT is only allowed while the transfer is still
                                // near its start and at most ten errors were counted. With a
                                // tolerance of 512, currentAddress 300 restarts from INIT, but
                                // 4096 aborts.
                                if ((this.currentAddress <= this.tolerableRepeatBytes) &&
                                        getInternalErrorCounter(hmipDevice.getID()) <= 10) {
                                    // Download starts from beginning
                                    performNextStep(HandlerState.INIT);
                                } else {
                                    abort();
                                }
                                // Returning here bypasses the SEND step below, because this branch
                                // has already chosen INIT or abort.
                                return;

                            default:
                                logger.debug("AP {}: Transaction: State {} got unhandled response: {}", this.accessPoint.getID(), getHandlerState(), frame.getAnswer().getStatusType());
                                performNextStep(HandlerState.UNKNOWN);
                                // Returning here keeps the following SEND step from running after
                                // the state has been set to UNKNOWN.
                                return;
                        }

                        // This is reached only after an ACK or a tolerated missing-frame answer,
                        // and it resumes data sending from the currentAddress just taken from the
                        // device.
                        performNextStep(HandlerState.SEND);
                        break;

                    default:
                        logger.debug("AP {}: Transaction: State {} got unhandled answer to frametype: {}",
                                this.accessPoint.getID(), getHandlerState(), frame.getAnswer().getAnswerToFrameType());
                        performNextStep(HandlerState.UNKNOWN);
                        break;
                }
                break;


            // sendEnd sets this state, so the answer is expected to refer to UPDATE_END.
            case ENDING:

                switch (frame.getAnswer().getAnswerToFrameType()) {

                    case UPDATE_END:

                        switch (frame.getAnswer().getStatusType()) {

                            case ACK:
                                logger.debug("AP {}: Transaction: Device {} acknowledged end. Current {} - next Expected {}",
                                        this.accessPoint.getID(), hmipDevice.getID(), this.currentAddress, frame.getAnswer().getExpectedImageDataAddress());

                                // Ack all imageData send
                                performNextStep(HandlerState.DONE);
                                break;

                            case NAK_MISSING_UPDATE_FRAME:
                                logger.debug("AP {}: Transaction: Device {} missed update frame(s). Current {} - next Expected {}",
                                        this.accessPoint.getID(), hmipDevice.getID(), this.currentAddress, frame.getAnswer().getExpectedImageDataAddress());

                                // Increase internal error counter
                                incrementInternalErrorCounter(hmipDevice.getID());

                                // In this branch the error counter is raised but not checked. The
                                // address is rewound to what the device reports, and the update
                                // goes back to CONTINUE to resend the gap.
                                this.currentAddress = frame.getAnswer().getExpectedImageDataAddress();
                                performNextStep(HandlerState.CONTINUE);
                                break;

                            case NAK:
                                logger.debug("AP {}: Transaction: Device {} cannot end update. next Expected {}",
                                        this.accessPoint.getID(), hmipDevice.getID(), frame.getAnswer().getExpectedImageDataAddress());

                                // Increase internal error counter
                                incrementInternalErrorCounter(hmipDevice.getID());


                                // This is the same rule as for a NAK while continuing. A transfer
                                // still within tolerableRepeatBytes of its start, with at most ten
                                // errors, is restarted from INIT; anything else aborts.
                                if ((this.currentAddress <= this.tolerableRepeatBytes) &&
                                        getInternalErrorCounter(hmipDevice.getID()) <= 10) {
                                    // Download starts from beginning
                                    performNextStep(HandlerState.INIT);
                                } else {
                                    abort();
                                }
                                break;

                            default:
                                logger.debug("AP {}: Transaction: State {} got unhandled response: {}", this.accessPoint.getID(), getHandlerState(), frame.getAnswer().getStatusType());
                                performNextStep(HandlerState.UNKNOWN);
                                break;
                        }
                        break;

                    default:
                        logger.debug("AP {}: Transaction: State {} got unhandled answer to frametype: {}",
                                this.accessPoint.getID(), getHandlerState(), frame.getAnswer().getAnswerToFrameType());
                        performNextStep(HandlerState.UNKNOWN);
                        break;
                }
                break;

            // Any other state, such as SEND or SENDING, has no transaction outstanding that this
            // handler interprets, so any answer switches the handler to UNKNOWN.
            default:
                logger.debug("AP {}: Transaction: State {} no transaction response expected in this state {} {}",
                        this.accessPoint.getID(), getHandlerState(), frame.getAnswer().getAnswerToFrameType(), frame.getAnswer().getStatusType());
                performNextStep(HandlerState.UNKNOWN);
                break;
        }
    }


    /**
     * Create the UPDATE_DATA frame.
     *
     * @return
     */
    @Override
    protected OTAUFrame createDataFrame(HMIPDevice device) {
        // The frame goes to the device's address and carries the access point's application
        // sequence number, the updateId, the current offset and the image chunk read at that
        // offset, marked for a permanent listener. For this reason currentAddress must be set
        // before the frame is built.
        return HomeMaticIPFrameFactory.createOtauUpdateDataFrame(new byte[3],
                ByteArrayUtils.getBytes(device.getAddress()), false, this.accessPoint.getApplicationSequenceNumber(),
                this.updateId, false, this.currentAddress, this.firmwareImage.getImageChunk(this.currentAddress),
                ListenerMode.PERMANENT_LISTENER, true);
    }


    /* many implementations of the abstracts **********************************/

    @Override
    protected void processBackendNotificationHandlerImplementation(BaseNotificationDTO baseNotification,
                                                                   JsonObject rawNotification) {

        // The base class passes the parsed notification together with the raw JSON, and the raw
        // JSON is parsed again into a more specific DTO where a device id or parameter is needed.
        switch (baseNotification.getNotificationType()) {

            case RESPONSE_ACK:

                switch (getHandlerState()) {

                    case SENDING:
                        // Caller id "otau.interval.response" with request id -1 marks
                        // notifications of the interval transaction. Only an acknowledgement of
                        // that transaction, received while in SENDING, changes the state.
                        if (baseNotification.getCallerId().equals("otau.interval.response")
                                && baseNotification.getRequestId() == -1) {
                            // SENDING_QUEUED is what later lets an event ACK request SENDING
                            // again, because that step is skipped only while the state is still
                            // SENDING.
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

                // The handler is suspended when the notification names any device or belongs to
                // the interval transaction. The id is not compared with this handler's device.
                if ((deviceDTO.getDeviceId() != null) ||
                        (baseNotification.getCallerId().equals("otau.interval.response")
                                && baseNotification.getRequestId() == -1)) {

                    String deviceId = deviceDTO.getDeviceId();
                    if (deviceId == null) {
                        // When no id is present, the interval transaction is meant and its target
                        // is this handler's single device, which is used for the log.
                        deviceId = this.device.getID();
                    }

                    logger.debug("AP {}: Backend Notification: Device {} is unreachable", this.accessPoint.getID(), deviceId);

                    // If we got this notification there is a delivery problem
                    // Suspend this handler
                    suspend();
                } else {
                    logger.debug("AP {}: Backend Notification: Any device is unreachable", this.accessPoint.getID());
                }

                break;

            case DEVICE_EXCLUDED:

                deviceDTO = new DeviceNotificationDTO();
                deviceDTO.init(rawNotification);

                // Any excluded device with an id aborts this handler, since the id is not matched
                // against the target device.
                if (deviceDTO.getDeviceId() != null) {
                    logger.debug("AP {}: Backend Notification: Device {} was excluded", this.accessPoint.getID(),
                            deviceDTO.getDeviceId());
                    // Abort this handler
                    abort();
                } else {
                    logger.debug("AP {}: Backend Notification: Device {} was excluded", this.accessPoint.getID(), "UNKNOWN");
                }
                break;

            // Only interval-transaction timeouts count. Sending is retried while the state is SEND
            // or SENDING and fewer than five timeouts were seen. With timeoutCount running from 0
            // to 4, five retries happen, and the sixth timeout suspends the handler. The counter
            // also grows on suspension and is never reset here.
            case TIMEOUT:
                logger.debug("AP {}: Backend Notification: TIMEOUT. Caller {} Request {}",
                        this.accessPoint.getID(), baseNotification.getCallerId(), baseNotification.getRequestId());

                // Only timeouts of the interval transaction are handled
                if (baseNotification.getCallerId().equals("otau.interval.response")
                        && baseNotification.getRequestId() == -1) {

                    // Retry sending a limited number of times, otherwise suspend
                    if ((getHandlerState() == HandlerState.SEND ||
                            getHandlerState() == HandlerState.SENDING) &&
                            this.timeoutCount < 5) {
                        performNextStep(HandlerState.SEND);
                    } else {
                        suspend();
                    }

                    // Increase timeouts
                    this.timeoutCount++;
                }

                break;

            case UNKNOWN_PARAMETER:
                // Parse as channel parameter notification
                DeviceChannelParameterNotificationDTO deviceCPNDTO = new DeviceChannelParameterNotificationDTO();
                // UNKNOWN_PARAMETER is only parsed for its channel details and logged; the handler
                // state stays unchanged.
                deviceCPNDTO.init(rawNotification);

                logger.debug("AP {}: Backend Notification: Got {} for Device {} : {} - {}", this.accessPoint.getID(),
                        baseNotification.getNotificationType(), deviceCPNDTO.getDeviceId(), deviceCPNDTO.getChannelIndex(), deviceCPNDTO.getParameterName());
                break;

            default:
                logger.debug("AP {}: Backend Notification: Got unhandled Notification: {}", this.accessPoint.getID(),
                        baseNotification.getNotificationType());
                break;

        }
    }


    /**
     * The force flag is not used. The state is set before the transaction starts, so the answer is
     * read as ENDING, and an ACK then leads to DONE.
     */
    @Override
    protected void sendEnd(boolean force) {
        // Change state to ending
        setHandlerState(HandlerState.ENDING);
        // Ask transactionFactory to send transaction for end frame.
        // When end was acknowledged, we got finished
        createAndStartTransaction(
                createEndFrame(this.device),
                this.device
        );
    }


    /**
     * The force flag is not used. The continue step sends a data frame at currentAddress in an
     * ordinary transaction rather than an interval one. Its answer is handled in CONTINUING and,
     * on success, leads to SEND.
     */
    @Override
    protected void sendContinue(boolean force) {
        // Change state to continuing
        setHandlerState(HandlerState.CONTINUING);
        // Ask transactionFactory to send transaction for continue frame.
        createAndStartTransaction(
                createDataFrame(this.device),
                this.device
        );
    }


    /**
     * The force flag is not used. Setting INITIALISING first makes the UPDATE_INIT answer land in
     * the matching branch of processTransactionResponse.
     */
    @Override
    protected void sendInit(boolean force) {
        // Change state to init
        setHandlerState(HandlerState.INITIALISING);
        // Send Init frame
        createAndStartTransaction(
                createInitFrame(this.device),
                this.device
        );
    }


    /**
     * The start argument only matters when the state is already SENDING. Coming from any other
     * state forces start to true and switches to SENDING before the interval transaction is
     * created.
     */
    @Override
    protected void sendData(boolean start) {
        // Entering state sending always starts a new interval transaction
        if (getHandlerState() != HandlerState.SENDING) {
            start = true;
            setHandlerState(HandlerState.SENDING);
        }
        // Send data
        if (start) {
            // The start flag is handed on as the second argument; both branches build the same
            // data frame from currentAddress.
            createAndStartOtauIntervalTransaction(
                    createDataFrame(this.device),
                    true
            );
        } else {
            createAndStartOtauIntervalTransaction(
                    createDataFrame(this.device),
                    false
            );
        }
    }


    /**
     * Continuing keeps the transfer position, while INIT lets the device report again where data
     * should resume. Which path is taken depends only on isContinuable from the base class.
     */
    @Override
    protected void resolveUnknown() {
        // Continue if possible, otherwise start again with init
        if (isContinuable()) {
            performNextStep(HandlerState.CONTINUE);
        } else {
            performNextStep(HandlerState.INIT);
        }
    }

}
