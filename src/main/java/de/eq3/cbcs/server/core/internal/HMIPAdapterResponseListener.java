/*
 * Drives an access point's transaction handling from the radio adapter's responses. For each
 * response it looks up the access point by id in the shared map
 * "devicemanagement.hmip.accesspoints" and works on that access point's TransactionManager. The
 * manager holds the current task, the caller and request ids, and the timeout timer id that this
 * class cancels, replaces or leaves running. Depending on the response type and the current task,
 * the task is completed, retried or aborted, and the outcome is published on
 * "backend.notification.hmip". When a transaction ends and the manager is not idle, a
 * StartWorkerDTO sent on "rf.out.hmip" asks for the next one. Identify events from the adapter are
 * published as access point status data.
 */
package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.InclusionMetadata;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.hmipcommand.AccessPointCoprocessorGetDefaultIpCommand;
import de.eq3.cbcs.hmipcommand.AccessPointCoprocessorGetDutyCycleCommand;
import de.eq3.cbcs.hmipcommand.AddLinkPartnerCommand;
import de.eq3.cbcs.hmipcommand.GetInclusionDataCommand;
import de.eq3.cbcs.hmipcommand.ICommand;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.hmipcommand.SendFrameOnOtauIntervalCommand;
import de.eq3.cbcs.lib.communicationadapter.IIdentifyEventListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.InclusionData;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionAcceptFrame;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.framehandling.HMIPNetworkManagementHandler;
import de.eq3.cbcs.server.core.framehandling.HMIPRouteManagementHandler;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.server.core.vertx.handler.RoutingResendTimeoutHandler;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDefaultIpNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDutyCycleNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelsValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listener to handle the responses from the HM IP radio adapter.
 */
public class HMIPAdapterResponseListener implements IResponseListener, IIdentifyEventListener {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPAdapterResponseListener.class);
    private Vertx vertx;

    /**
     * When true, responses whose payload is a Byte are published as RSSI_PEER status data.
     */
    private final boolean notifyDebugRssiValues;

    /**
     * Choose how handleDeviceUnreach reports UNREACH: as a single-channel values notification, as
     * a transaction notification, or both when both flags are set.
     */
    private final boolean notifyChannelStatusAtomic;
    private final boolean notifyChannelStatusTransaction;

    /**
     * Creates a new instance of this listener
     *
     * @param vertx the verticle's vertx representative
     */
    public HMIPAdapterResponseListener(final Vertx vertx) {
        this.vertx = vertx;
        // The two flags below use Boolean.parseBoolean, so any value other than "true" in any
        // letter case reads as false.
        notifyDebugRssiValues = ServiceProperties.getBool("Debug.Notify.AdapterRSSI", false);

        // default is true.
        this.notifyChannelStatusAtomic = Boolean.parseBoolean(ServiceProperties.get("Notify.Channel.Status.Atomic", "true"));
        // default is false.
        this.notifyChannelStatusTransaction = Boolean.parseBoolean(ServiceProperties.get("Notify.Channel.Status.Transaction", "false"));
    }

    /**
     * Responses are handled in three branches: ROUTED, failures (isCommandSuccess false), and
     * successes. Each branch chooses its action from the type of the transaction manager's current
     * task.
     */
    @Override
    public void responseReceived(final HMIPTRXCommAdapterResponse response) {
        if (logger.isTraceEnabled()) {
            logger.trace(
                    "Receive adapter response for transacation: " + response.getTransactionId() + " type: " + response.getResponsetype());
        }
        // The same map name is used by the duty cycle listener, so both work on the same
        // ShareableHMIPAccessPoint objects.
        final LocalMap<Object, Object> accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
        final ShareableHMIPAccessPoint accessPoint = (ShareableHMIPAccessPoint) accessPointMap.get(response.getAccessPointId());
        final TransactionManager transactionManager = accessPoint.getTransactionManager();

        if (this.notifyDebugRssiValues) {
            if (response != null && response.getResponsedata() != null && response.getResponsedata() instanceof Byte) {
                logger.debug("AP {}: Received RSSI during send frame {}", accessPoint.getID(), response.getResponsedata());

                // The access point id serves as both access point and device id, on channel 0,
                // with caller "event" and request id -1. IdentifyReceived marks its unsolicited
                // notifications the same way.
                final DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(accessPoint.getID(),
                        accessPoint.getID(), 0, "event", -1,
                        BackendNotificationType.RECEIVED_ACCESS_POINT_STATUS_DATA, new HashMap<String, Object>());
                notification.putDeviceParameter("RSSI_PEER", response.getResponsedata());
                vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
            }
        }

        if (response.getResponsetype() == HMIPTRXResponseType.ROUTED) {
            final Object task = transactionManager.getCurrentTask();
            // This type is tested before SendFrameCommand. The nested check in the success branch
            // shows it can also be a SendFrameCommand, so order matters. On ROUTED such a task is
            // aborted with RESPONSE_NAK and the next transaction is started if any is queued.
            if (task instanceof SendFrameOnOtauIntervalCommand) {
                logger.warn("Receive Routed for unhandled task, abort it " + task.toString());
                vertx.cancelTimer(transactionManager.getTimerID());
                finishTransactionAndInform(accessPoint, BackendNotificationType.RESPONSE_NAK);
                if (!transactionManager.isIdle()) {
                    startNextTransaction(accessPoint);
                }
            } else if (task instanceof SendFrameCommand) {
                final SendFrameCommand command = (SendFrameCommand) task;
                // With no answer frame expected, being routed completes the task. An
                // exclude-conclude frame is first handed to the network management handler.
                if (!command.isAnwerFrameExpected()) {
                    if (command.getFrame().getFrameType() == HomeMaticIPFrameType.HMIP_NM_DEVICE_EXCLUDE_CONCLUDE) {
                        HMIPNetworkManagementHandler.handleDeviceExcludeConcludeSent(command.getFrame(), vertx, accessPoint);
                    }
                    this.taskSucceeded(accessPoint);
                } else {
                    // successfully routed
                    command.setCoproSendSuccessfull();
                    // With an answer expected, the adapter's timeout is replaced by a routing
                    // resend timeout. The two triple-burst listener modes get 30000 ms; for
                    // example, TRIPLE_BURST_LISTENER waits 30 s, and every other mode waits 13 s.
                    vertx.cancelTimer(transactionManager.getTimerID());
                    long timeout = 13000L;
                    switch (command.getSentMode()) {
                    case CYCLIC_AND_TRIPLE_BURST_LISTENER:
                    case TRIPLE_BURST_LISTENER:
                        timeout = 30000L;
                        break;
                    default:
                        timeout = 13000L;
                        break;
                    }
                    final long timerID = vertx.setTimer(timeout, new RoutingResendTimeoutHandler(accessPoint, vertx));
                    // The new id is stored so that later cancelTimer calls on the manager's timer
                    // id stop this resend timer.
                    transactionManager.setTimerID(timerID);
                }
            } else if (task != null) {
                logger.warn("Receive Routed for unhandled task, abort it " + task.toString());
                vertx.cancelTimer(transactionManager.getTimerID());
                finishTransactionAndInform(accessPoint, BackendNotificationType.RESPONSE_NAK);
                if (!transactionManager.isIdle()) {
                    startNextTransaction(accessPoint);
                }
            }
        } else if (!response.isCommandSuccess()) {
            // Every failure first stops the running timeout, because each path below ends or
            // retries the task.
            vertx.cancelTimer(transactionManager.getTimerID());
            if (response.getResponsetype() == HMIPTRXResponseType.BUSY) {
                // BUSY asks the manager to retry the task of this transaction id. Only if it
                // refuses is the transaction ended with STACK_BUSY.
                if (transactionManager.retryTask(response.getTransactionId())) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("--> RETRYing last TASK of transaction, because serial comm is AP_BUSY");
                    }
                } else {
                    finishTransactionAndInform(accessPoint, BackendNotificationType.STACK_BUSY);
                }
            } else if (response.getResponsetype() == HMIPTRXResponseType.NO_REPLY) {
                // device is unreachable
                final String deviceId = handleDeviceUnreach(response, accessPoint, transactionManager);
                // The caller id is read before finishTransaction, which returns the request id of
                // the transaction it ends. The UNREACH notification carries the device id from
                // handleDeviceUnreach, or null if that method found no single device.
                final String callerID = transactionManager.getCurrentTransactionCallerID();
                final int requestID = transactionManager.finishTransaction();
                final DeviceNotificationDTO notification = new DeviceNotificationDTO(accessPoint.getID(), deviceId, callerID, requestID,
                        BackendNotificationType.UNREACH);
                vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
            } else {
                logger.trace("AP {}: aborted transaction {} - {}", accessPoint.getID(), response.getResponsetype().toString(),
                        response.getErrorReason());
                // DUTY_CYCLE and TIMEOUT keep their own notification types; every other failure
                // type here is reported as RESPONSE_NAK.
                BackendNotificationType notificationtype = BackendNotificationType.RESPONSE_NAK;
                switch (response.getResponsetype()) {
                case DUTY_CYCLE:
                    notificationtype = BackendNotificationType.DUTY_CYCLE;
                    break;
                case BUSY:
                    notificationtype = BackendNotificationType.STACK_BUSY;
                    break;
                case TIMEOUT:
                    if (logger.isDebugEnabled()) {
                        logger.debug("Stack Timeout received");
                    }
                    notificationtype = BackendNotificationType.TIMEOUT;
                    break;
                default:
                    notificationtype = BackendNotificationType.RESPONSE_NAK;
                    break;
                }
                finishTransactionAndInform(accessPoint, notificationtype);
            }
            // This comparison runs after the handling above. A mismatch with the response's
            // transaction id is taken to mean the next transaction is already running, so no
            // StartWorkerDTO is sent.
            if (transactionManager.getCurrentTransactionID() != response.getTransactionId()) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Invalid transaction response, transaction has the wrong ID or next is already started");
                }
                // no restart necessary, as it is already restarted
            } else {
                if (!transactionManager.isIdle()) {
                    this.startNextTransaction(accessPoint);
                }
            }
        } else {
            // A successful response completes the current task in a way that depends on the
            // command type. A current task that is not an ICommand fails this cast.
            final ICommand currentCommand = (ICommand) transactionManager.getCurrentTask();
            if (currentCommand instanceof SendFrameCommand) {
                final SendFrameCommand command = (SendFrameCommand) currentCommand;
                if (logger.isDebugEnabled()) {
                    // Only builds a debug log line for the inclusion accept step; the device
                    // lookup uses the new address as hex.
                    if (command.getFrame().getFrameType() == HomeMaticIPFrameType.HMIP_NM_DEVICE_INCLUSION_ACCEPT) {
                        final DeviceInclusionAcceptFrame acceptFrame = (DeviceInclusionAcceptFrame) command.getFrame();
                        final IDevice device = accessPoint
                                .getDevice(ByteArrayUtils.getHexString(acceptFrame.getNewDeviceAddress()));
                        logger.debug("AP {}: Inclusion {}: Step 4.4 Inclusion Accept Response", accessPoint.getID(), device.getID());
                    }
                }
                // Frames with no expected answer are done once the adapter reports success.
                if (!command.isAnwerFrameExpected()) {
                    if (command.getFrame().getFrameType() == HomeMaticIPFrameType.HMIP_NM_DEVICE_EXCLUDE_CONCLUDE) {
                        HMIPNetworkManagementHandler.handleDeviceExcludeConcludeSent(command.getFrame(), vertx, accessPoint);
                    }
                    this.taskSucceeded(accessPoint);
                } else if (currentCommand instanceof SendFrameOnOtauIntervalCommand) {
                    // otau via adapter is done
                    this.taskSucceeded(accessPoint);
                } else if (command.getFrame().getFrameType() == HomeMaticIPFrameType.HMIP_RM_ROUTING_TABLE_REQUEST) {
                    // A routing table request stays open: the caller and request ids are handed to
                    // the route management handler, which waits for the table. Neither the
                    // transaction nor the timer is touched here.
                    final String callerID = transactionManager.getCurrentTransactionCallerID();
                    final int requestID = transactionManager.getCurrentTransactionRequestID();
                    HMIPRouteManagementHandler.startWaitingForRoutingTable(accessPoint,
                            ByteArrayUtils.getHexString(command.getFrame().getHeader().getDestination()), callerID, requestID);
                } else if (command.isApplicationReceived()) {
                    vertx.cancelTimer(transactionManager.getTimerID());
                    logger.trace("AP: {}; Application Ack received", accessPoint);
                    // The transaction is ended and reported only when the manager says the task is
                    // finished. The result is RESPONSE_ACK if the application response succeeded
                    // and RESPONSE_NAK otherwise.
                    if (transactionManager.taskFinishedSuccessfully()) {
                        logger.trace("AP: {}; finished Task", accessPoint);
                        final String callerID = transactionManager.getCurrentTransactionCallerID();
                        final int requestID = transactionManager.finishTransaction();
                        BackendNotificationType notificationType = BackendNotificationType.RESPONSE_NAK;
                        if (command.isApplicationResponseSuccessfull()) {
                            notificationType = BackendNotificationType.RESPONSE_ACK;
                        }
                        final AccessPointNotificationDTO notification = new AccessPointNotificationDTO(accessPoint.getID(), callerID,
                                requestID, notificationType);
                        vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
                    }
                    if (!transactionManager.isIdle()) {
                        this.startNextTransaction(accessPoint);
                    }
                } else {
                    // wait for application Ack
                    logger.trace("Wait for Application ACK");
                    // Otherwise the adapter part is marked done and the timeout keeps running
                    // until the application answer arrives.
                    command.setCoproSendSuccessfull();
                }
            } else if (currentCommand instanceof GetInclusionDataCommand) {
                // The adapter's inclusion data is combined with the device's inclusion request
                // into a key server request, sent to one handler on "keyserver.out.hmip".
                final InclusionData inclusionData = (InclusionData) response.getResponsedata();
                final GetInclusionDataCommand getInclusionDataCommand = (GetInclusionDataCommand) currentCommand;
                final InclusionKeyServerRequestDTO requestDTO = new InclusionKeyServerRequestDTO(accessPoint.getID(),
                        getInclusionDataCommand.getInclusionRequest().getSGTIN(),
                        getInclusionDataCommand.getInclusionRequest().getNonce(),
                        getInclusionDataCommand.getInclusionRequest().getMicJD(), inclusionData.getApEncMic(),
                        inclusionData.getApEncNwk(), inclusionData.getOtkEncMic(), inclusionData.getOtkAP(), inclusionData.getNonceAP(),
                        getInclusionDataCommand.getInclusionRequest().getHeader().getIpSource(),
                        getInclusionDataCommand.getNewDeviceAddress(), getInclusionDataCommand.getInclusionRequest().getOperationMode(),
                        getInclusionDataCommand.getInclusionRequest().getManufacturerFirmwareVersion(), 1);
                // The whitelist is looked up by the SGTIN as hex. A stored inclusion key, if
                // present, is attached as the joining device key.
                final InclusionMetadata metadata = accessPoint.getInclusionDataFromWhiteList(
                        ByteArrayUtils.getHexString(getInclusionDataCommand.getInclusionRequest().getSGTIN()));
                if (metadata != null && metadata.getInclusionKey() != null) {
                    requestDTO.setJoiningDeviceKey(metadata.getInclusionKey());
                }
                vertx.eventBus().send("keyserver.out.hmip", requestDTO.toJson());

                this.taskSucceeded(accessPoint);
            } else if (currentCommand instanceof AccessPointCoprocessorGetDutyCycleCommand) {
                // The cast unboxes the payload, so it must be a Float here. The value is stored on
                // the shared access point before the task completes and the DUTY_CYCLE_EVENT
                // notification is published.
                final float dutyCycleValue = (float) response.getResponsedata();
                accessPoint.setDutyCycle(dutyCycleValue);

                this.taskSucceeded(accessPoint);

                final AccessPointDutyCycleNotificationDTO notification = new AccessPointDutyCycleNotificationDTO(accessPoint.getID(),
                        "event", -1, BackendNotificationType.DUTY_CYCLE_EVENT, dutyCycleValue);
                vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
            } else if (currentCommand instanceof AccessPointCoprocessorGetDefaultIpCommand) {
                // The payload must be an Integer. The debug format pads it to six hex digits, so
                // 0x12AB logs as 0x0012AB.
                final Integer defaultIp = (Integer) response.getResponsedata();
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Default IP received: 0x%06X", defaultIp));
                }

                this.taskSucceeded(accessPoint);

                final AccessPointDefaultIpNotificationDTO notification = new AccessPointDefaultIpNotificationDTO(accessPoint.getID(),
                        "event", -1, BackendNotificationType.DEFAULT_IP_EVENT, defaultIp);
                vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
            } else {
                // Any other command, or no command at all, counts as a success. Add link partner
                // responses are logged as inclusion step 4.2 at debug level.
                if (currentCommand != null) {
                    if (logger.isDebugEnabled()) {
                        if (currentCommand instanceof AddLinkPartnerCommand) {
                            final AddLinkPartnerCommand command = (AddLinkPartnerCommand) currentCommand;
                            final IDevice device = accessPoint.getDevice(ByteArrayUtils.getHexString(command.getIpAddress()));
                            logger.debug("AP {}: Inclusion {}: Step 4.2 Add Link Partner Response", accessPoint.getID(), device.getID());
                        }
                    }
                } else {
                    logger.trace("AP {}: no command to handle", accessPoint.getID());
                }

                this.taskSucceeded(accessPoint);
            }
        }
    }

    /**
     * Marks the device unreachable only when the current transaction has exactly one device. It
     * sets UNREACH on channel 0 with the current time, publishes notifications according to the
     * two flags, and returns the device id. In every other case nothing changes and null is
     * returned.
     */
    private String handleDeviceUnreach(final HMIPTRXCommAdapterResponse response, final ShareableHMIPAccessPoint accessPoint,
            final TransactionManager transactionManager) {
        //Device is unreachable
        if (transactionManager.getCurrentTransaction() != null) {
            final List<IDevice> devices = transactionManager.getCurrentTransaction().getDevices();
            if (devices != null && devices.size() == 1) {
                final IDevice device = devices.get(0);

                final long now = System.currentTimeMillis();

                // set UNREACH field
                device.getChannel(0).setParameterValue("UNREACH", now, Boolean.TRUE);

                // create notification
                final Map<String, Object> map = new HashMap<String, Object>();
                // One map feeds both notification forms, so both report the same UNREACH value.
                map.put("UNREACH", Boolean.TRUE);

                // send channel status atomic.
                if (this.notifyChannelStatusAtomic) {
                    final DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(accessPoint.getID(),
                            device.getID(), 0, "event", -1, BackendNotificationType.RECEIVED_STATUS_DATA, map);
                    vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
                }

                // send channel status transaction.
                if (this.notifyChannelStatusTransaction) {
                    final DeviceChannelsValuesNotificationDTO notification = new DeviceChannelsValuesNotificationDTO(accessPoint.getID(),
                            device.getID(), 0, "event", -1, BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION, map);
                    vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
                }
                return device.getID();
            }
        }
        return null;
    }

    /**
     * Common completion for successful tasks: it stops the timeout, ends and reports the
     * transaction with RESPONSE_ACK when the manager says the task is finished, and then starts
     * the next transaction unless the manager is idle.
     */
    private void taskSucceeded(final ShareableHMIPAccessPoint accessPoint) {
        final TransactionManager transactionManager = accessPoint.getTransactionManager();
        vertx.cancelTimer(transactionManager.getTimerID());
        if (transactionManager.taskFinishedSuccessfully()) {
            this.finishTransactionAndInform(accessPoint, BackendNotificationType.RESPONSE_ACK);
        }
        if (!transactionManager.isIdle()) {
            this.startNextTransaction(accessPoint);
        }
    }

    /**
     * Reads the caller id before finishTransaction ends the transaction, then publishes the
     * outcome with the request id that finishTransaction returns.
     */
    private void finishTransactionAndInform(final ShareableHMIPAccessPoint accessPoint, final BackendNotificationType notificationtype) {
        final TransactionManager transactionManager = accessPoint.getTransactionManager();
        final String callerID = transactionManager.getCurrentTransactionCallerID();
        final int requestID = transactionManager.finishTransaction();
        final AccessPointNotificationDTO notification = new AccessPointNotificationDTO(accessPoint.getID(), callerID, requestID,
                notificationtype);
        vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
    }

    /**
     * Uses send, so one handler of "rf.out.hmip" receives the request to start the next
     * transaction for this access point.
     */
    private void startNextTransaction(final ShareableHMIPAccessPoint accessPoint) {
        vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
    }

    @Override
    public void IdentifyReceived(final Object sender, final String identifyString) {
        // The sender's toString() serves as the access point id, and the identify string is
        // published as ADAPTER_IDENTIFY status data.
        final String accessPointId = sender.toString();

        final DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(accessPointId, accessPointId, 0,
                "event", -1, BackendNotificationType.RECEIVED_ACCESS_POINT_STATUS_DATA, new HashMap<String, Object>());
        notification.putDeviceParameter("ADAPTER_IDENTIFY", identifyString);
        vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
    }
}
