/*
 * Receives transaction-subsystem commands over the Vert.x event bus and turns them into queued
 * radio transactions, persistence messages and backend notifications for one device at a time.
 * Each message is decoded into a command DTO, its access point and device are looked up in shared
 * local maps, and the command type picks a handler. A dynamic configuration read runs over several
 * rounds: a start handler registers a collector in pendingConfigurationRequests, and each response
 * frame either asks for the next part or, on the last one, persists and publishes the decoded
 * values. Every transaction accepted by the access point's TransactionManager is followed by a
 * StartWorkerDTO sent to "rf.out.hmip". start must have run before any message arrives, because it
 * registers the consumer.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.hmipcommand.DevicePersistenceCommand;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationLinkPartner;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddressType;
import de.eq3.cbcs.protocol.hmip.application.configuration.ResponseConfigurationDataFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ResponseLinkPartnerListFrame;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceChannelConfigurationMapKey;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.framehandling.DynamicConfigurationSucker;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUTransactionPendingDoUpdateDeviceEventDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUTransactionPendingUpdateDeviceEventDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.ITransactionSubsystemCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicResponseCommandDTO;
import de.eq3.cbcs.server.core.vertx.handler.SendLinkPendingConfigurationResponseHandler;
import de.eq3.cbcs.server.core.vertx.handler.SendPendingConfigurationResponseHandler;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;

/**
 * Deployed as a verticle and registered as its own event bus handler, so a single instance both
 * owns the consumer and keeps pendingConfigurationRequests across messages.
 */
public class TransactionSubsystemHandler extends AbstractVerticle implements Handler<Message<JsonObject>>
{
    /**
     * Request ID given to transactions built from stored pending state rather than from a caller's
     * request; handlePendingDataStart always pairs it with CALLER_ID_PENDING.
     */
    public static final int PENDING_TRANSACTION_RESPONSE_ID = -2;
    /**
     * Caller ID used with PENDING_TRANSACTION_RESPONSE_ID so that work replayed from pending state
     * can be told apart from caller-initiated work.
     */
    public static final String CALLER_ID_PENDING = "pending";

    /**
     * Logger instance for this class
     */
    private static IEQ3Logger                                                   logger                       = EQ3LoggerFactory
            .getLogger(TransactionSubsystemHandler.class);
    /**
     * HashMap with pending dynamic configuration requests
     */
    private final HashMap<DeviceChannelConfigurationMapKey, DynamicConfigurationSucker> pendingConfigurationRequests = new HashMap<DeviceChannelConfigurationMapKey, DynamicConfigurationSucker>();

    /*
     * (non-Javadoc)
     * 
     * @see io.vertx.core.AbstractVerticle#start()
     */
    @Override public void start() throws Exception
    {
        // The base start is called before the consumer is registered.
        super.start();

        // From here on, every message sent or published to "transaction.subsystem" is delivered to
        // handle with this verticle as the handler.
        vertx.eventBus().consumer("transaction.subsystem", this);

        logger.debug("TransactionSubsystemHandler started");
    }

    /*
     * (non-Javadoc)
     * 
     * @see io.vertx.core.Handler#handle(java.lang.Object)
     */
    @Override public void handle(Message<JsonObject> message)
    {
        // Reinterpret message as the default DTO

        // get the base DTO
        ITransactionSubsystemCommandDTO commandDTO = new TransactionSubsystemBaseCommandDTO();
        // Two-pass decode: the base DTO is filled only to learn the command type, and that type
        // then supplies the concrete DTO class.
        commandDTO.init(message.body());

        // get the correct DTO for the command type
        commandDTO = commandDTO.getCommandType().getCommandDTO();
        // The same body is parsed again into the concrete DTO so that subtype fields such as
        // channel index, caller ID or frame data are read.
        commandDTO.init(message.body());

        // Get needed references from shared data
        ShareableHMIPAccessPoint accessPoint = getAccessPoint(commandDTO.getAccessPointId());
        // Both lookups return null for unknown IDs, and the null check below depends on that.
        IDevice device = getDevice(commandDTO.getDeviceId());

        // Check for null and ignore illegal command
        if (accessPoint == null || device == null || commandDTO.getCommandType() == null)
        {
            // Invalid commands are only logged at warn level: no reply is sent and no backend
            // notification is published.
            logger.warn(
                    "AP {}: Device {} invalid command {} to transaction subsystem or device/Access point does not exist",
                    commandDTO.getAccessPointId(), commandDTO.getDeviceId(), commandDTO.getCommandType());

            return;
        }

        // Each case casts commandDTO to a subtype, which relies on getCommandDTO having returned
        // the class that matches the command type.
        switch (commandDTO.getCommandType())
        {
            case DYNAMIC_TRANSACTION_COMMAND_START_CONFIG:
            {
                // Plain configuration read of one channel; its key carries no link partner.
                TransactionSubsystemDynamicCommandDTO dynamicStartDTO = (TransactionSubsystemDynamicCommandDTO) commandDTO;
                handleConfigurationStart(accessPoint, device, dynamicStartDTO.getChannelIndex(),
                        dynamicStartDTO.getCallerId(), dynamicStartDTO.getRequestId());
                break;
            }
            case DYNAMIC_TRANSACTION_COMMAND_START_LINKCONFIG:
            {
                TransactionSubsystemDynamicLinkCommandDTO dynamicLinkStartDTO = (TransactionSubsystemDynamicLinkCommandDTO) commandDTO;
                // The second device comes from the same shared device map; if it is unknown, the
                // caller receives UNKNOWN_DEVICE and no read is started.
                IDevice linkPartner = getDevice(dynamicLinkStartDTO.getSecondDeviceId());
                if (linkPartner == null)
                {
                    vertx.eventBus().publish("backend.notification.hmip", new AccessPointNotificationDTO(accessPoint.getID(),
                            dynamicLinkStartDTO.getCallerId(), dynamicLinkStartDTO.getRequestId(),
                            BackendNotificationType.UNKNOWN_DEVICE).toJson());
                    break;
                }
                // Link configuration read between the first device's channel and the partner's
                // channel; this uses the overload that takes a partner device.
                handleConfigurationStart(accessPoint, device, dynamicLinkStartDTO.getChannelIndex(), linkPartner,
                        dynamicLinkStartDTO.getSecondChannelIndex(), dynamicLinkStartDTO.getCallerId(),
                        dynamicLinkStartDTO.getRequestId());

                break;
            }
            case DYNAMIC_TRANSACTION_COMMAND_RESPONSE:
                // generate frame
                try
                {
                    TransactionSubsystemDynamicResponseCommandDTO responseDTO = (TransactionSubsystemDynamicResponseCommandDTO) commandDTO;
                    // see with frame this is and parse it accordingly
                    IHomeMaticIPFrame frame = HomeMaticIPFrameFactory.parseFrameData(responseDTO.getFrameData());
                    // The frame type comes from the raw frame bytes carried by the DTO, not from
                    // the command type, so a single command type covers both kinds of response.
                    switch (frame.getFrameType())
                    {
                        case HMIP_APP_CONFIGURATION_RESPONSE_CONFIGURATION_DATA:
                            // Configuration data frames drive the multi-round read that was
                            // registered by a start command.
                            handleConfigurationResponse(accessPoint, device, responseDTO.getChannelIndex(),
                                    responseDTO.getCallerId(), responseDTO.getRequestId(), frame);
                            break;
                        case HMIP_APP_CONFIGURATION_RESPONSE_LINK_PARTNER_LIST:
                            // Link partner list frames update the in-memory links, queue their
                            // persistence and page through the device's partner list.
                            handleLinkPartnerResponse(accessPoint, device, responseDTO.getChannelIndex(),
                                    responseDTO.getCallerId(), responseDTO.getRequestId(), frame);
                            break;
                        default:
                            // Other frame types are ignored apart from a trace entry.
                            logger.trace("AP {}: The frame has an invalid or unhandled type: {}",
                                    commandDTO.getAccessPointId(), frame.getFrameType());
                            break;
                    }
                }
                catch (InvalidEnumValueException | InvalidParameterLengthException | NullPointerException e)
                {
                    // A NullPointerException thrown anywhere in the try block, including inside
                    // the two response handlers, is caught here as well and only traced, so a
                    // failure partway through leaves no notification for the caller.
                    logger.trace("AP " + commandDTO.getAccessPointId() + ": The frame could not be parsed", e);
                }
                break;

            case PENDING_DATA_COMMAND_START:
                try
                {
                    // Replays whatever the device still has pending: exclusion, firmware update,
                    // channel configuration or link changes.
                    handlePendingDataStart(accessPoint, device);
                }
                catch (InvalidParameterLengthException e)
                {
                    // The InvalidParameterLengthException is only traced; work queued before it
                    // was thrown stays queued.
                    logger.trace("AP " + commandDTO.getAccessPointId() + ": The pending tasks could not be started", e);
                }
                break;
            default:
                // Command types without a case above are only traced.
                logger.trace("AP {}: The invalid or unhandled subsystem command {}", commandDTO.getAccessPointId(),
                        commandDTO.getCommandType());
                break;

        }
    }

    /**
     * Handles the start of a dynamic request of configuration data.
     * 
     * @param accessPoint
     *            the ShareableHMIPAccessPoint object
     * @param device
     *            the IDevice object
     * @param channelIndex
     *            the index of the channel in the list of device channels
     * @param callerID
     *            the caller ID
     * @param requestID
     *            the request ID
     */
    private void handleConfigurationStart(ShareableHMIPAccessPoint accessPoint, IDevice device, int channelIndex,
            String callerID, int requestID)
	{
		// The string concatenation is guarded so it is built only when trace logging is on.
		if (logger.isTraceEnabled())
        {
            logger.trace("Device: " + device.getID() + " channel: " + channelIndex + " read configuration started.");
        }

        // channelIndex is used directly as a position in the device's channel list, and the
        // channel's type description supplies the configuration layout.
        IChannel channel = device.getChannel(channelIndex);
        ConfigurationDescription configurationDescription = channel.getChannelDescription().getChannelTypeDescription()
                .getConfigurationDescription();
        // Channel types without a configuration description get
        // SUBSYSTEM_GET_CONFIG_NOT_SUPPORTED, and nothing is added to
        // pendingConfigurationRequests.
        if (configurationDescription == null)
        {
			AccessPointNotificationDTO notification = new AccessPointNotificationDTO(accessPoint.getID(), callerID,
					requestID, BackendNotificationType.SUBSYSTEM_GET_CONFIG_NOT_SUPPORTED);
			// notify the backend
			vertx.eventBus().publish("backend.notification.hmip", notification.toJson());

            return;
        }

        SortedMap<Integer, HashMap<String, ConfigurationParameter>> parameterLists = configurationDescription
                .getParameterLists();

        // handleConfigurationResponse rebuilds the key from the device ID, the channel index and
        // the frame's link partner fields, so that key must compare equal to this one for
        // responses to be matched.
        DeviceChannelConfigurationMapKey key = new DeviceChannelConfigurationMapKey(device, channelIndex);

        // The shared routine registers the collector and queues the first request.
        startDynamicRequestConfigurationTransaction(accessPoint, device, channelIndex, callerID, requestID,
                parameterLists, key);
    }

    /**
     * Handles the start of a dynamic request of link configuration data.
     * 
     * @param accessPoint
     *            the ShareableHMIPAccessPoint object
     * @param device
     *            the IDevice object
     * @param channelIndex
     *            the index of the channel in the list of device channels
     * @param linkPartner
     *            link partner
     * @param linkPartnerChannelIndex
     *            link partner channel index
     * @param callerID
     *            the caller ID
     * @param requestID
     *            the request ID
     */
    private void handleConfigurationStart(ShareableHMIPAccessPoint accessPoint, IDevice device, int channelIndex,
            IDevice linkPartner, int linkPartnerChannelIndex, String callerID, int requestID)
    {
        if (logger.isTraceEnabled())
        {
            // Same flow as the channel overload, except that the link configuration description is
            // used and the key includes the partner.
            logger.trace("Device: " + device.getID() + " channel: " + channelIndex + " read link configuration started.");
        }

        IChannel channel = device.getChannel(channelIndex);
        // The link configuration description of the first device's channel sets the parameter
        // layout; the partner's channel type is not consulted.
        ConfigurationDescription configurationDescription = channel.getChannelDescription().getChannelTypeDescription()
                .getLinkConfigurationDescription();
        if (configurationDescription == null)
        {
            AccessPointNotificationDTO notification = new AccessPointNotificationDTO(accessPoint.getID(), callerID,
                    requestID, BackendNotificationType.SUBSYSTEM_GET_CONFIG_NOT_SUPPORTED);
            // notify the backend
            vertx.eventBus().publish("backend.notification.hmip", notification.toJson());

            return;
        }

        SortedMap<Integer, HashMap<String, ConfigurationParameter>> parameterLists = configurationDescription
                .getParameterLists();

        // The partner is addressed by its HM address; the string address is converted to bytes so
        // that it can be compared with the address bytes that come back in response frames.
        LinkPartnerAddress linkPartnerAddress = new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS);
        linkPartnerAddress.setAddress(ByteArrayUtils.getBytes(linkPartner.getAddress()));

        // Key made of device ID, channel, partner address and partner channel, so several link
        // reads on one channel can be pending at once.
        DeviceChannelConfigurationMapKey key = new DeviceChannelConfigurationMapKey(device.getID(), channelIndex,
                linkPartnerAddress, linkPartnerChannelIndex);

        // The key's link partner address and channel are passed on to the request frame by the
        // shared routine.
        startDynamicRequestConfigurationTransaction(accessPoint, device, channelIndex, callerID, requestID,
                parameterLists, key);
    }

    /**
     * Handles the start of a dynamic request of configuration data. (Link transaction or pal)
     * 
     * @param accessPoint
     *            the ShareableHMIPAccessPoint object
     * @param device
     *            the IDevice object
     * @param channelIndex
     *            the index of the channel in the list of device channels
     * @param callerID
     *            the caller ID
     * @param requestID
     *            the request ID
     * @param parameterLists
     *            the parameter list
     * @param key
     *            DeviceChannelConfigurationMapKey object
     */
    private void startDynamicRequestConfigurationTransaction(ShareableHMIPAccessPoint accessPoint, IDevice device,
            int channelIndex, String callerID, int requestID,
            SortedMap<Integer, HashMap<String, ConfigurationParameter>> parameterLists, DeviceChannelConfigurationMapKey key)
    {
        // For a key that is already pending, the existing collector is kept, not replaced, and
        // only a new first request is queued.
        if (!pendingConfigurationRequests.containsKey(key))
        {
            // The collector holds the full sorted parameter list map so that it can report which
            // list to request next.
            DynamicConfigurationSucker configurationSucker = new DynamicConfigurationSucker(key, parameterLists);

            pendingConfigurationRequests.put(key, configurationSucker);
        }
        else
        {
            logger.trace("Device: " + device.getID() + " channel: " + channelIndex
                    + " read configuration already pending, restart it.");
        }

        TransactionManager transactionManager = accessPoint.getTransactionManager();
        // The read starts with the lowest list number of the sorted map; firstKey throws
        // NoSuchElementException on an empty map, so a description must define at least one list.
        byte parameterList = parameterLists.firstKey().byteValue();
        // The first request of a list starts at parameter ID 0.
        byte startParameterID = 0;

        // The channel index is narrowed to a byte, so indices above 127 wrap: 200 becomes -56.
        Transaction transaction = TransactionTaskFactory.createRequestConfigurationTransaction(device,
                accessPoint.getApplicationSequenceNumber(), (byte) channelIndex, key.getLinkPartnerAddress(),
                key.getLinkPartnerChannelIndex(), parameterList, startParameterID, callerID, requestID);

        // The worker is triggered only if a manager exists, the factory returned a transaction and
        // the manager accepted it; otherwise nothing is sent, yet the collector remains in the
        // map.
        if (transactionManager != null && transaction != null && transactionManager.addTransaction(transaction))
        {
            // Triggers the access point's radio worker so that the queued transaction is
            // processed.
            startTransaction(accessPoint);
        }
    }

    /**
     * Handles the response of a dynamic request of configuration data.
     * 
     * @param accessPoint
     *            the ShareableHMIPAccessPoint object
     * @param device
     *            the IDevice object
     * @param channelIndex
     *            the index of the channel in the list of device channels
     * @param callerID
     *            the caller ID
     * @param requestID
     *            the request ID
     * @param frame
     *            the response frame
     */
    private void handleConfigurationResponse(ShareableHMIPAccessPoint accessPoint, IDevice device,
            int channelIndex, String callerID, int requestID,
            IHomeMaticIPFrame frame)
    {
        // cast the frame
        ResponseConfigurationDataFrame responseFrame = (ResponseConfigurationDataFrame) frame;

        // The key is built from the device ID and the frame's partner address and channel, so
        // device configuration and each link read are matched separately.
        DeviceChannelConfigurationMapKey key = new DeviceChannelConfigurationMapKey(device.getID(), channelIndex,
                responseFrame.getLinkPartnerAddress(), responseFrame.getLinkPartnerChannelNumber());

        // A response with no matching pending read is only traced and is otherwise dropped.
        if (pendingConfigurationRequests.containsKey(key))
        {
            DynamicConfigurationSucker configurationSucker = pendingConfigurationRequests.get(key);

            // The collector stores this frame's data and returns the next parameter list number to
            // request; -1 is treated as the end of the whole read.
            byte nextParameterListNumber = configurationSucker.addResponseData(responseFrame);

            if (nextParameterListNumber == -1)
            {
                // last subset is reached, parse the data to a hash map

                pendingConfigurationRequests.remove(key);

                // The entry has already been removed, so a ConversionException also ends the read:
                // the caller receives RESPONSE_NAK and must start over.
                try
                {
                    // Converts the collected raw data into parameter name to value pairs using the
                    // description the collector was created with.
                    HashMap<String, Object> readParameters = configurationSucker.getLogicalValuesFromData();

                    // A partner address equal to the device-configuration partner means channel
                    // parameters were read; any other address means link parameters.
                    if (key.getLinkPartnerAddress().equals(LinkPartnerAddress.getDeviceConfigurationLinkPartner()))
                    {
                        PersistenceDeviceChannelValuesCommandDTO commandDTO = new PersistenceDeviceChannelValuesCommandDTO(
                                PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION, device.getID(), channelIndex,
                                readParameters);

                        // write the configuration to persistence
                        vertx.eventBus().send("persistence.hmip", commandDTO.toJson());
                    }
                    else
                    {
                        // The partner address bytes become a hex string, which is the key the
                        // access point uses for its device lookup, as in the link partner list
                        // handling.
                        String linkPartnerAddress = ByteArrayUtils.getHexString(key.getLinkPartnerAddress().getAddress());
                        IDevice linkPartner = accessPoint.getDevice(linkPartnerAddress);

                        // The link record stores both device IDs and both channel indices along
                        // with the values.
                        PersistenceDeviceLinkValuesCommandDTO commandDTO = new PersistenceDeviceLinkValuesCommandDTO(
                                PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_LINK, device.getID(), channelIndex,
                                linkPartner.getID(), key.getLinkPartnerChannelIndex(), readParameters);

                        // write the configuration to persistence
                        vertx.eventBus().send("persistence.hmip", commandDTO.toJson());
                    }

					// The same values are published to the backend with RESPONSE_CONFIG_DATA after
					// the persistence message was sent; send reaches one consumer while publish
					// reaches every subscriber.
					DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(
							accessPoint.getID(), device.getID(), channelIndex, callerID, requestID,
							BackendNotificationType.RESPONSE_CONFIG_DATA, readParameters);
                    // notify the backend
                    vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
                }
                catch (ConversionException e)
                {
                    logger.trace("Device: " + device.getID() + " channel: " + channelIndex
                            + " could not convert read configuration.");
                    vertx.eventBus().publish("backend.notification.hmip", new AccessPointNotificationDTO(accessPoint.getID(),
                            callerID, requestID, BackendNotificationType.RESPONSE_NAK).toJson());
                }
            }
            else
            {
                // The read is not finished: another request is queued for the list the collector
                // returned.
                TransactionManager transactionManager = accessPoint.getTransactionManager();
                byte startParameterID = 0;

                // If the frame did not reach the end of its list, the next request continues from
                // the frame's last parameter ID; otherwise it starts at 0 of the next list. For
                // example, list 1 cut off at parameter 12 leads to a request for list 1 from 12.
                if (!responseFrame.isEndReached())
                {
                    startParameterID = responseFrame.getLastParameterId();
                }

                // Each request frame uses a fresh application sequence number from the access
                // point.
                Transaction transaction = TransactionTaskFactory.createRequestConfigurationTransaction(device,
                        accessPoint.getApplicationSequenceNumber(), (byte) channelIndex, key.getLinkPartnerAddress(),
                        key.getLinkPartnerChannelIndex(), nextParameterListNumber, startParameterID, callerID, requestID);

                // As with the first request, the worker is triggered only if the manager accepted
                // the transaction.
                if (transactionManager != null && transaction != null && transactionManager.addTransaction(transaction))
                {
                    startTransaction(accessPoint);
                }
            }
        }
        else
        {
            logger.trace("Device: " + device.getID() + " channel: " + channelIndex
                    + " read configuration but no one seems to wait for it.");
        }
    }

    /**
     * Handles the response of a dynamic request of link partner data.
     * 
     * @param accessPoint
     *            the ShareableHMIPAccessPoint object
     * @param device
     *            the IDevice object
     * @param channelIndex
     *            the index of the channel in the list of device channels
     * @param callerID
     *            the caller ID
     * @param requestID
     *            the request ID
     * @param frame
     *            the response frame
     */
    private void handleLinkPartnerResponse(ShareableHMIPAccessPoint accessPoint, IDevice device, int channelIndex,
            String callerID, int requestID, IHomeMaticIPFrame frame)
    {
        // cast the frame
        ResponseLinkPartnerListFrame responseFrame = (ResponseLinkPartnerListFrame) frame;

        // taskList collects persistence commands for links not yet known; devices holds every
        // device the resulting transaction touches, starting with the queried device.
        final ArrayList<Object> taskList = new ArrayList<Object>();
        final ArrayList<IDevice> devices = new ArrayList<IDevice>();
        devices.add(device);

        IChannel channel = device.getChannel(channelIndex);
        // Each partner entry in this page of the device's partner list is matched against devices
        // known to the access point.
        for (ConfigurationLinkPartner configuredLinkPartner : responseFrame.getConfiguredLinkPartners())
        {
            // The partner is found by its hex address, the same key form used in
            // handleConfigurationResponse.
            IDevice linkPartner = accessPoint
                    .getDevice(ByteArrayUtils.getHexString(configuredLinkPartner.getAddress()));
            if (linkPartner == null)
            {
                // Partners the access point does not know are reported as dead links and skipped,
                // so they are neither added to channels nor persisted.
                if (logger.isWarnEnabled())
                {
                    logger.warn("Dead Link in device with deviceId=" + device.getID()
                            + " detected. Address of dead link partner is "
                            + ByteArrayUtils.getHexString(configuredLinkPartner.getAddress()));
                }
                continue;
            }
            // The frame's partner channel number is used directly as an index into the partner's
            // channel list.
            byte linkPartnerChannelIndex = configuredLinkPartner.getLinkPartnerChannelNumber();

            if (logger.isTraceEnabled())
            {
                logger.trace("Device: " + device.getID() + " channel: " + channelIndex + " is linked with "
                        + linkPartner.getID() + " channel: " + linkPartnerChannelIndex);
            }

            IChannel linkPartnerChannel = linkPartner.getChannel(linkPartnerChannelIndex);

            // The link is added on the queried channel, and a persistence command is queued only
            // when addLinkPartner returns true.
            if (channel.addLinkPartner(new LinkPartner(linkPartner.getID(), linkPartnerChannelIndex,
                    linkPartner.getAddress())))
            {
                // store the link in persistence
                PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(
                        PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK, device.getID(), channelIndex,
                        linkPartner.getID(), linkPartnerChannelIndex);

                taskList.add(new DevicePersistenceCommand(commandDTO.toJson().getMap()));
            }

            // The reverse direction is recorded on the partner's channel; the partner joins
            // devices only when this addition returns true.
            if (linkPartnerChannel.addLinkPartner(new LinkPartner(device.getID(), channelIndex, device.getAddress())))
            {
                devices.add(linkPartner);
                // store the link in persistence
                PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(
                        PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK, linkPartner.getID(), linkPartnerChannelIndex,
                        device.getID(), channelIndex);

                taskList.add(new DevicePersistenceCommand(commandDTO.toJson().getMap()));
            }
        }

        TransactionManager transactionManager = accessPoint.getTransactionManager();

        Transaction storeConfigTransaction = null;

        // Without any new link, no persistence transaction is created, but paging and the finish
        // notification still happen below.
        if (taskList.size() > 0)
        {
            // The persistence commands run as a single transaction with PERMANENT_LISTENER
            // priority, carrying the caller and request IDs and all touched devices.
            storeConfigTransaction = new Transaction(taskList,
                    TransactionPriority.PERMANENT_LISTENER, callerID, requestID, devices);

            if (transactionManager != null && storeConfigTransaction != null
                    && transactionManager.addTransaction(storeConfigTransaction))
            {
                startTransaction(accessPoint);
            }
        }

        // When the device reports the end of its list, the caller receives
        // SUBSYSTEM_GET_LINKS_FINISHED; otherwise the next page is requested.
        if (responseFrame.isEndReached())
        {
			AccessPointNotificationDTO notification = new AccessPointNotificationDTO(accessPoint.getID(), callerID,
					requestID, BackendNotificationType.SUBSYSTEM_GET_LINKS_FINISHED);
            // notify the backend
            vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
        }
        else
        {
            // The next page starts after the last partner number in this frame: last 4 leads to a
            // start at 5. Being a byte, 127 would wrap to -128.
            byte startIndex = responseFrame.getLastPartnerNumber();
            startIndex++;

            // The caller and request IDs are carried into each page request, so every page's
            // response is reported to the same caller.
            Transaction nextTransaction = TransactionTaskFactory.createRequestLinksTransaction(accessPoint, device,
                    channelIndex, callerID, requestID, startIndex);

            if (transactionManager != null && nextTransaction != null
                    && transactionManager.addTransaction(nextTransaction))
            {
                startTransaction(accessPoint);
            }
        }
    }

	/**
	 * Queues the work a device still owes, but first checks for a configuration-type transaction
	 * already queued or running for it. Then exclusion takes precedence over everything, a pending
	 * do-update is next, and otherwise configuration, links and firmware are handled together.
	 */
	private void handlePendingDataStart(ShareableHMIPAccessPoint accessPoint, IDevice device)
			throws InvalidParameterLengthException
	{
		// The manager is used here without a null check, unlike the later addTransaction calls.
		TransactionManager transactionManager = accessPoint.getTransactionManager();
		// All transactions of this manager that involve the device, both queued and running, are
		// checked before anything new is queued.
		List<Transaction> runningTransaction = transactionManager.getTransactionsWithDevice(device);

        if (runningTransaction.size() > 0)
        {
            logger.debug("AP {}: Queued or pending transactions {}", accessPoint.getID(), runningTransaction.size());

            for (Transaction transaction : runningTransaction)
            {
                List<Object> tasks = transaction.getTransactionTaskList();

                // Only the first task of each transaction is inspected, and only if it sends a
                // frame.
                if (tasks.size() >= 1)
                {
                    Object task = tasks.get(0);

                    if (task instanceof SendFrameCommand)
                    {
                        SendFrameCommand command = (SendFrameCommand) task;

                        // A first frame of any of these configuration, exclusion or OTAU do-update
                        // types means pending work is already under way for this device.
                        switch (command.getFrame().getFrameType())
                        {
                            case HMIP_APP_CONFIGURATION_RESPONSE_CONFIGURATION_DATA:
                            case HMIP_APP_CONFIGURATION_RESPONSE_LINK_PARTNER_LIST:
                            case HMIP_APP_CONFIGURATION:
                            case HMIP_APP_CONFIGURATION_CONFIGURATION_DATA_REQUEST:
                            case HMIP_APP_CONFIGURATION_CONFIGURATION_END:
                            case HMIP_APP_CONFIGURATION_CREATE_LINK:
                            case HMIP_APP_CONFIGURATION_REMOVE_LINK:
                            case HMIP_APP_CONFIGURATION_REPORT_LINK_PARTNER_PROBLEM:
                            case HMIP_APP_CONFIGURATION_REPORT_SGTIN:
                            case HMIP_APP_CONFIGURATION_REQUEST_CONFIG_UPDATE:
                            case HMIP_APP_CONFIGURATION_REQUEST_LINK_PARTNER_LIST:
                            case HMIP_APP_CONFIGURATION_REQUEST_SGTIN:
                            case HMIP_APP_CONFIGURATION_SET_PARAMETER_BY_INDEX:
                            case HMIP_APP_CONFIGURATION_SET_PARAMETER_BY_OFFSET:
                            case HMIP_APP_CONFIGURATION_START_PARAMETER_SETTING:
                            case HMIP_NM_DEVICE_EXCLUDE_CONCLUDE:
                            case HMIP_NM_DEVICE_EXCLUDE_READY:
                            case HMIP_NM_DEVICE_EXCLUDE_REQUEST:
                            case HMIP_APP_OTAU_UPDATE_DO:
                            {
                                logger.debug("AP {}: Pending transaction already running for device: {} , frame type: {}",
                                        accessPoint.getID(), device.getID(), command.getFrame().getFrameType().toString());
                                // Returning here skips all pending work for this call, so nothing
                                // is queued twice.
                                return;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }

		// A device waiting for exclusion gets only the exclusion transaction; no configuration,
		// link or firmware work is queued for it in this call.
		if (device.getInclusionState() == InclusionState.TO_BE_EXCLUDED)
		{
			Transaction transaction = TransactionTaskFactory.createExcludeTransaction(vertx, accessPoint, device, true,
					CALLER_ID_PENDING, PENDING_TRANSACTION_RESPONSE_ID);

            if (transactionManager != null && transaction != null && transactionManager.addTransaction(transaction))
            {
                startTransaction(accessPoint);
            }
        }
        else if (device.getUpdateState() == HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING)
        {
            // A pending do-update only publishes an event to "firmware.update.notification"; no
            // transaction is queued here and configuration and links are not looked at.
            OTAUTransactionPendingDoUpdateDeviceEventDTO event = new OTAUTransactionPendingDoUpdateDeviceEventDTO(
                    accessPoint.getID(), device.getID());
            // notify apps
            vertx.eventBus().publish("firmware.update.notification", event.toJson());
        }
        else
        {
            // For pending device configuration, stored configuration is loaded from persistence
            // for every channel index, one request per channel.
            if (device.isDeviceConfigPending())
            {
                ArrayList<IChannel> channels = device.getChannelList();

                for (int channelIndex = 0; channelIndex < channels.size(); channelIndex++)
                {
					PersistenceDeviceChannelCommandDTO commandDTO = new PersistenceDeviceChannelCommandDTO(
							PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION, device.getID(),
							channelIndex);

                    // Each reply goes to SendPendingConfigurationResponseHandler, which receives
                    // the channel index, the device and the access point.
                    vertx.eventBus().send("persistence.hmip", commandDTO.toJson(),
                            new SendPendingConfigurationResponseHandler(vertx, channelIndex, device, accessPoint));
                }
            }

            if (device.isLinkConfigPending())
            {
                // We need to check the channels for link relations
                ArrayList<IChannel> channels = device.getChannelList();

                for (int channelIndex = 0; channelIndex < channels.size(); channelIndex++)
                {
                    // Every link partner of every channel is checked, whichever states they are
                    // in.
                    IChannel channel = channels.get(channelIndex);
                    for (LinkPartner linkPartner : channel.getLinkPartners())
                    {
                        // The partner is looked up in the shared device map by ID and may be null,
                        // for example for a central device link.
                        IDevice linkPartnerDevice = getDevice(linkPartner.getLinkPartnerID());

                        // An added link gets a create transaction: central device links need no
                        // partner device, while other links are skipped when their partner device
                        // is unknown and the transaction stays null.
                        if (linkPartner.getState() == LinkState.TO_BE_ADDED
                                || linkPartner.getState() == LinkState.TO_BE_ADDED_AND_CONFIGURED)
                        {
                            Transaction transaction = null;
                            if (linkPartner.isCentralDeviceLink())
                            {
                                transaction = TransactionTaskFactory.createCreateCentralDeviceLinkTransaction(
                                        vertx, accessPoint, device, channelIndex, linkPartner.getChannelIndex(),
                                        CALLER_ID_PENDING, PENDING_TRANSACTION_RESPONSE_ID, linkPartner.getState());
                            }
                            else if (linkPartnerDevice != null)
                            {
                                transaction = TransactionTaskFactory.createCreateLinkTransaction(vertx,
                                        accessPoint, device, channelIndex, linkPartnerDevice,
                                        linkPartner.getChannelIndex(), CALLER_ID_PENDING, PENDING_TRANSACTION_RESPONSE_ID,
                                        linkPartner.getState());
                            }

                            if (transactionManager != null && transaction != null
                                    && transactionManager.addTransaction(transaction))
                            {
                                startTransaction(accessPoint);
                            }
                        }
                        else if (linkPartner.getState() == LinkState.TO_BE_REMOVED)
                        {
                            // Removals of non-central links pass the LinkPartner itself, so they
                            // go ahead even when the partner device is unknown.
                            Transaction transaction = null;
                            if (linkPartner.isCentralDeviceLink())
                            {
                                transaction = TransactionTaskFactory.createRemoveCentralDeviceLinkTransaction(
                                        vertx, accessPoint, device, channelIndex, linkPartner.getChannelIndex(),
                                        CALLER_ID_PENDING, PENDING_TRANSACTION_RESPONSE_ID);
                            }
                            else
                            {
                                transaction = TransactionTaskFactory.createRemoveLinkTransaction(vertx,
                                        accessPoint, device, channelIndex, linkPartner, CALLER_ID_PENDING,
                                        PENDING_TRANSACTION_RESPONSE_ID);
                            }

                            // Each link transaction triggers the worker on its own, so several
                            // sends to "rf.out.hmip" can happen in one call.
                            if (transactionManager != null && transaction != null
                                    && transactionManager.addTransaction(transaction))
                            {
                                startTransaction(accessPoint);
                            }
                        }

                        // Stored link configuration is loaded only for partners that can be
                        // resolved or are central links; TO_BE_ADDED_AND_CONFIGURED thus produces
                        // both a create transaction and this load.
                        if ((linkPartner.isCentralDeviceLink() || linkPartnerDevice != null))
                        {
                            if (linkPartner.getState() == LinkState.TO_BE_CONFIGURED
                                    || linkPartner.getState() == LinkState.TO_BE_ADDED_AND_CONFIGURED)
                            {
                                PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(
                                        PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK,
                                        device.getID(), channelIndex, linkPartner.getLinkPartnerID(),
                                        linkPartner.getChannelIndex());

                                // The reply goes to SendLinkPendingConfigurationResponseHandler
                                // along with the device, the partner entry, the channel index and
                                // the access point.
                                vertx.eventBus().send("persistence.hmip", commandDTO.toJson(),
                                        new SendLinkPendingConfigurationResponseHandler(vertx, device, linkPartner,
                                                channelIndex, accessPoint));
                            }
                        }
                    }
                }
            }

            // Checked after configuration and links, in the same branch, so a firmware update
            // pending notice is published alongside any queued configuration work.
            if (device.isFirmwareUpdatePending())
            {
                OTAUTransactionPendingUpdateDeviceEventDTO event = new OTAUTransactionPendingUpdateDeviceEventDTO(
                        accessPoint.getID(), device.getID());
                // notify apps
                vertx.eventBus().publish("firmware.update.notification", event.toJson());
            }
        }
    }

    /**
     * Retrieves a device from the shared data map.
     * 
     * @param deviceID
     *            the device identifier to search for
     * @return an {@link IDevice} instance or null, if no device with the given identifier
     *         exists
     */
    private IDevice getDevice(String deviceID)
    {
        // retrieve map with all hmip devices
        LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData()
                .<String, ShareableHMIPDevice>getLocalMap("devicemanagement.hmip.devices");

        // Returns null for unknown IDs; the stored ShareableHMIPDevice is returned through the
        // IDevice interface.
        IDevice device = deviceMap.get(deviceID);
        return device;
    }

    /**
     * Retrieves an access point from the shared data map.
     * 
     * @param accessPointSGTIN
     *            the access point's identifier (SGTIN) to search for
     * @return an {@link ShareableHMIPAccessPoint} instance or null, if no access point with
     *         the given SGTIN exists
     */
    private ShareableHMIPAccessPoint getAccessPoint(String accessPointSGTIN)
    {
        // Access points are kept in the shared local map under their SGTIN.
        LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = vertx.sharedData()
                .<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints");

        ShareableHMIPAccessPoint accessPoint = accessPointMap.get(accessPointSGTIN);

        return accessPoint;
    }

    /**
     * Starts a transaction
     * @param accessPoint an access point
     */
    private void startTransaction(ShareableHMIPAccessPoint accessPoint)
    {
        // One StartWorkerDTO per accepted transaction tells the "rf.out.hmip" consumer which
        // access point has queued work; send delivers it to a single consumer.
        vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
    }
}
