/*
 * Handles backend link commands by validating channel pairs, marking link partners in the
 * in-memory device model with pending states, broadcasting each device's configuration-pending
 * flag, persisting the change and queuing transactions on the access point's TransactionManager.
 * Each mutating handler keeps the same order: update the model, notify the backend, send the
 * persistence command, then add a transaction and start the access point only when addTransaction
 * returns true. When no involved device is reachable, the caller gets TRANSMISSION_PENDING instead
 * and the pending state stays in the model. Read-only handlers answer from the model, load stored
 * values through response handlers, or post to the "transaction.subsystem" event-bus address.
 */
package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicedescription.LinkRole;
import de.eq3.cbcs.devicedescription.LinkType;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.server.core.backend.ParameterNotFoundException;
import de.eq3.cbcs.server.core.backend.WrongAccessPointException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemCommandType;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.handler.GetConfigurationResponseHandler;
import de.eq3.cbcs.server.core.vertx.handler.SendLinkPendingConfigurationResponseHandler;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelLinksNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceConfigurationPendingNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.LinkPartnerDTO;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * Provides handler for every backend link command
 */
public class LinkSubcommandHandler extends AbstractSubcommandHandler
{

	/**
	 * Used only for trace messages about links that already exist or are missing; each call is
	 * guarded by isTraceEnabled so String.format runs only when tracing is on.
	 */
	private static IEQ3Logger logger = EQ3LoggerFactory
			.getLogger(LinkSubcommandHandler.class);

	/**
	 * The Vertx instance goes to the base class; the handlers below read it as vertx when building
	 * transactions, response handlers and event-bus sends.
	 */
	public LinkSubcommandHandler(Vertx vertx)
	{
		super(vertx);
	}

	/**
	 * Creates a link in both directions: each channel gets a LinkPartner pointing at the other
	 * side, marked TO_BE_ADDED, persisted and, for a reachable device, sent as a create-link
	 * transaction. The channels are rejected with INVALID_CHANNEL before any change if their link
	 * roles are equal or they share no link type.
	 */
	public void handleCreateLinkCommand(String callerID, int requestID,
			ShareableHMIPAccessPoint accessPoint, IDevice firstDevice,
			int firstDeviceChannelIndex, IDevice secondDevice,
			int secondDeviceChannelIndex) throws DeviceNotFoundException,
			WrongAccessPointException, InvalidParameterLengthException
	{
		IChannel firstDeviceChannel = firstDevice
				.getChannel(firstDeviceChannelIndex);
		IChannel secondDeviceChannel = secondDevice
				.getChannel(secondDeviceChannelIndex);

		// Check if the link is sender to receiver
		if (firstDeviceChannel.getChannelDescription()
				.getChannelTypeDescription().getLinkRole() == secondDeviceChannel
				.getChannelDescription().getChannelTypeDescription()
				.getLinkRole())
		{
			sendBackendResponseObject(createBackendNotificationMessage(
					accessPoint.getID(), callerID, requestID,
					BackendNotificationType.INVALID_CHANNEL));

			return;
		}
		// Check if the link types match
		boolean linkTypeMatches = false;
		// Searches for any link type present on both channels and leaves both loops at the first
		// match; if either list is empty, linkTypeMatches stays false and the request gets
		// INVALID_CHANNEL.
		for (LinkType firstLinktype : firstDeviceChannel.getChannelDescription()
				.getChannelTypeDescription().getLinkTypes())
		{
			for (LinkType secondLinktype : secondDeviceChannel
					.getChannelDescription().getChannelTypeDescription()
					.getLinkTypes())
			{
				if (secondLinktype.equals(firstLinktype))
				{
					linkTypeMatches = true;
					break;
				}
			}
			if (linkTypeMatches)
			{
				break;
			}
		}
		if (!linkTypeMatches)
		{
			sendBackendResponseObject(createBackendNotificationMessage(
					accessPoint.getID(), callerID, requestID,
					BackendNotificationType.INVALID_CHANNEL));
			return;
		}

		// Update object model
		LinkPartner firstLinkPartner = new LinkPartner(secondDevice.getID(),
				secondDeviceChannelIndex, secondDevice.getAddress());
		// An existing entry is only trace-logged; the method does not return, so addLinkPartner
		// below is still called.
		if (firstDeviceChannel.getLinkPartners().contains(firstLinkPartner))
		{
			if (logger.isTraceEnabled())
			{
				logger.trace(String
						.format("The link that should be created already exist in the object model: %s:%d -> %s:%d",
								firstDevice.getID(), firstDeviceChannelIndex,
								secondDevice.getID(), secondDeviceChannelIndex));
			}
		}
		LinkPartner secondLinkPartner = new LinkPartner(firstDevice.getID(),
				firstDeviceChannelIndex, firstDevice.getAddress());
		if (secondDeviceChannel.getLinkPartners().contains(secondLinkPartner))
		{
			if (logger.isTraceEnabled())
			{
				logger.trace(String
						.format("The link that should be created already exist in the object model: %s:%d -> %s:%d",
								secondDevice.getID(), secondDeviceChannelIndex,
								firstDevice.getID(), firstDeviceChannelIndex));
			}
		}
		TransactionManager transactionManager = accessPoint
				.getTransactionManager();

		// Update first device
		firstLinkPartner.setState(LinkState.TO_BE_ADDED);
		firstDeviceChannel.addLinkPartner(firstLinkPartner);
		// Called before the notification reads isAnyTransmissionPending, so the flag sent reflects
		// the link just added.
		firstDevice.updateLinkConfigPending();
		// This notification is not tied to the caller's request: it uses "event" as caller and -1
		// as request id, unlike the caller-specific replies.
		DeviceConfigurationPendingNotificationDTO configPendingDTO = new DeviceConfigurationPendingNotificationDTO(
				accessPoint.getID(), firstDevice.getID(), "event", -1,
				BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED,
				Boolean.valueOf(firstDevice.isAnyTransmissionPending()));
		sendBackendResponseObject(configPendingDTO.toJson());

		// Save in persistence system
		PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK,
				firstDevice.getID(), firstDeviceChannelIndex,
				secondDevice.getID(), secondDeviceChannelIndex);
		// Each side is persisted as its own directed link, first to second here and second to
		// first below.
		sendPersistenceCommandObject(commandDTO.toJson());

		// Update second device
		secondLinkPartner.setState(LinkState.TO_BE_ADDED);
		secondDeviceChannel.addLinkPartner(secondLinkPartner);
		secondDevice.updateLinkConfigPending();
		configPendingDTO = new DeviceConfigurationPendingNotificationDTO(
				accessPoint.getID(), secondDevice.getID(), "event", -1,
				BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED,
				Boolean.valueOf(secondDevice.isAnyTransmissionPending()));
		sendBackendResponseObject(configPendingDTO.toJson());

		// Save in persistence system
		commandDTO = new PersistenceDeviceLinkCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK,
				secondDevice.getID(), secondDeviceChannelIndex,
				firstDevice.getID(), firstDeviceChannelIndex);
		sendPersistenceCommandObject(commandDTO.toJson());

		// Each reachable device gets its own transaction, so a pair with both devices reachable
		// queues two, each started only if the manager accepted it.
		if (firstDevice.isReachable())
		{
			Transaction transaction = TransactionTaskFactory
					.createCreateLinkTransaction(vertx, accessPoint,
							firstDevice, firstDeviceChannelIndex,
							secondDevice, secondDeviceChannelIndex, callerID,
							requestID, firstLinkPartner.getState());
			if (transactionManager.addTransaction(transaction))
			{
				startTransaction(accessPoint);
			}
		}
		if (secondDevice.isReachable())
		{
			Transaction transaction = TransactionTaskFactory
					.createCreateLinkTransaction(vertx, accessPoint,
							secondDevice, secondDeviceChannelIndex,
							firstDevice, firstDeviceChannelIndex, callerID,
							requestID, secondLinkPartner.getState());
			if (transactionManager.addTransaction(transaction))
			{
				startTransaction(accessPoint);
			}
		}
		// The caller is told TRANSMISSION_PENDING only when neither device is reachable; if either
		// one is, this method sends the caller no direct reply.
		if (!firstDevice.isReachable() && !secondDevice.isReachable())
		{
			sendBackendResponseObject(createBackendNotificationMessage(
					accessPoint.getID(), callerID, requestID,
					BackendNotificationType.TRANSMISSION_PENDING));
		}
	}

	/**
	 * Marks an existing link TO_BE_REMOVED on each side where it is found, persists that device
	 * with a whole-device SAVE_DEVICE command and queues a remove-link transaction if the device
	 * is reachable. The two sides are handled independently, so a link known on one side only is
	 * still removed there.
	 */
	public void handleRemoveLinkCommand(String callerID, int requestID,
			ShareableHMIPAccessPoint accessPoint, IDevice firstDevice,
			int firstDeviceChannelIndex, IDevice secondDevice,
			int secondDeviceChannelIndex) throws DeviceNotFoundException,
			WrongAccessPointException, InvalidParameterLengthException
	{
		IChannel firstDeviceChannel = firstDevice
				.getChannel(firstDeviceChannelIndex);
		IChannel secondDeviceChannel = secondDevice
				.getChannel(secondDeviceChannelIndex);

		// Get object model link
		LinkPartner firstLinkPartner = new LinkPartner(secondDevice.getID(),
				secondDeviceChannelIndex, secondDevice.getAddress());
		if (!firstDeviceChannel.getLinkPartners().contains(firstLinkPartner))
		{
			if (logger.isTraceEnabled())
			{
				logger.trace(String
						.format("The link that should be removed does not exist in the object model: %s:%d -> %s:%d",
								firstDevice.getID(), firstDeviceChannelIndex,
								secondDevice.getID(), secondDeviceChannelIndex));
			}
		}
		LinkPartner secondLinkPartner = new LinkPartner(firstDevice.getID(),
				firstDeviceChannelIndex, firstDevice.getAddress());
		if (!secondDeviceChannel.getLinkPartners().contains(secondLinkPartner))
		{
			if (logger.isTraceEnabled())
			{
				logger.trace(String
						.format("The link that should be removed does not exist in the object model: %s:%d -> %s:%d",
								secondDevice.getID(), secondDeviceChannelIndex,
								firstDevice.getID(), firstDeviceChannelIndex));
			}
		}
		TransactionManager transactionManager = accessPoint
				.getTransactionManager();

		// indexOf relies on LinkPartner equality, so the freshly built partner finds the stored
		// entry for the same device, channel and address.
		int index = firstDeviceChannel.getLinkPartners().indexOf(
				firstLinkPartner);
		// Saved because index is reused for the second side, while the final reply still depends
		// on whether the first side was linked.
		boolean firstDeviceLinked = index != -1;
		if (index != -1)
		{
			// Update object model
			firstLinkPartner.setState(LinkState.TO_BE_REMOVED);
			// The entry stays in the list; it is replaced by the new object carrying TO_BE_REMOVED
			// rather than deleted.
			firstDeviceChannel.getLinkPartners().set(index, firstLinkPartner);
			firstDevice.updateLinkConfigPending();
			DeviceConfigurationPendingNotificationDTO configPendingDTO = new DeviceConfigurationPendingNotificationDTO(
					accessPoint.getID(), firstDevice.getID(), "event", -1,
					BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED,
					Boolean.valueOf(firstDevice.isAnyTransmissionPending()));
			sendBackendResponseObject(configPendingDTO.toJson());

			// Save in persistence system
			PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO(
					PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE,
					firstDevice.getID());
			sendPersistenceCommandObject(commandDTO.toJson());

			if (firstDevice.isReachable())
			{
				Transaction transaction = TransactionTaskFactory
						.createRemoveLinkTransaction(vertx, accessPoint,
								firstDevice, firstDeviceChannelIndex,
								firstLinkPartner, callerID, requestID);
				if (transactionManager.addTransaction(transaction))
				{
					startTransaction(accessPoint);
				}
			}
		}

		index = secondDeviceChannel.getLinkPartners().indexOf(
				secondLinkPartner);
		if (index != -1)
		{
			// Update object model
			secondLinkPartner.setState(LinkState.TO_BE_REMOVED);
			secondDeviceChannel.getLinkPartners().set(index, secondLinkPartner);
			secondDevice.updateLinkConfigPending();
			DeviceConfigurationPendingNotificationDTO configPendingDTO = new DeviceConfigurationPendingNotificationDTO(
					accessPoint.getID(), secondDevice.getID(), "event", -1,
					BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED,
					Boolean.valueOf(secondDevice.isAnyTransmissionPending()));
			sendBackendResponseObject(configPendingDTO.toJson());

			// Save in persistence system
			PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO(
					PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE,
					secondDevice.getID());
			sendPersistenceCommandObject(commandDTO.toJson());

			if (secondDevice.isReachable())
			{
				Transaction transaction = TransactionTaskFactory
						.createRemoveLinkTransaction(vertx, accessPoint,
								secondDevice, secondDeviceChannelIndex,
								secondLinkPartner, callerID, requestID);
				if (transactionManager.addTransaction(transaction))
				{
					startTransaction(accessPoint);
				}
			}
			// With the second side linked, TRANSMISSION_PENDING is sent only when no transaction
			// was queued here: the first side is unlinked or unreachable and the second is
			// unreachable.
			if (!(firstDeviceLinked && firstDevice.isReachable()) && !secondDevice.isReachable())
			{
				sendBackendResponseObject(createBackendNotificationMessage(
						accessPoint.getID(), callerID, requestID,
						BackendNotificationType.TRANSMISSION_PENDING));
			}
		}
		else if (!firstDeviceLinked || !firstDevice.isReachable())
		{
			sendBackendResponseObject(createBackendNotificationMessage(
					accessPoint.getID(), callerID, requestID,
					firstDeviceLinked ? BackendNotificationType.TRANSMISSION_PENDING
							: BackendNotificationType.RESPONSE_NAK));
		}
	}

	/**
	 * Links a device channel to a channel of the access point itself, stored as a partner with the
	 * literal ID "CENTRAL_DEVICE" and the access point's address. Only the device side is modelled
	 * and persisted, and only a SENDER channel is accepted.
	 */
	public void handleCreateCentralDeviceLinkCommand(String callerID,
			int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice firstDevice, int firstDeviceChannelIndex,
			int secondDeviceChannelIndex) throws DeviceNotFoundException,
			WrongAccessPointException, InvalidParameterLengthException
	{
		IChannel firstDeviceChannel = firstDevice
				.getChannel(firstDeviceChannelIndex);

		// Check if the link is sender to receiver
		if (firstDeviceChannel.getChannelDescription()
				.getChannelTypeDescription().getLinkRole() != LinkRole.SENDER)
		{
			sendBackendResponseObject(createBackendNotificationMessage(
					accessPoint.getID(), callerID, requestID,
					BackendNotificationType.INVALID_CHANNEL));
			return;
		}
		// Update object model
		LinkPartner firstLinkPartner = new LinkPartner("CENTRAL_DEVICE",
				secondDeviceChannelIndex, accessPoint.getAddress());
		// As for device pairs, an existing link is only logged and the partner is added again
		// below.
		if (firstDeviceChannel.getLinkPartners().contains(firstLinkPartner))
		{
			if (logger.isTraceEnabled())
			{
				logger.trace(String
						.format("The link that should be created already exist in the object model: %s:%d -> %s:%d",
								firstDevice.getID(), firstDeviceChannelIndex,
								"CENTRAL_DEVICE", secondDeviceChannelIndex));
			}
		}
		TransactionManager transactionManager = accessPoint
				.getTransactionManager();
		firstLinkPartner.setState(LinkState.TO_BE_ADDED);
		firstDeviceChannel.addLinkPartner(firstLinkPartner);
		firstDevice.updateLinkConfigPending();
		DeviceConfigurationPendingNotificationDTO configPendingDTO = new DeviceConfigurationPendingNotificationDTO(
				accessPoint.getID(), firstDevice.getID(), "event", -1,
				BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED,
				Boolean.valueOf(firstDevice.isAnyTransmissionPending()));
		sendBackendResponseObject(configPendingDTO.toJson());

		// Save in persistence system
		PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK,
				firstDevice.getID(), firstDeviceChannelIndex, "CENTRAL_DEVICE",
				secondDeviceChannelIndex);
		sendPersistenceCommandObject(commandDTO.toJson());

		// With a single device involved, an unreachable device always yields TRANSMISSION_PENDING,
		// and a reachable one gets no direct reply here.
		if (firstDevice.isReachable())
		{
			Transaction transaction = TransactionTaskFactory
					.createCreateCentralDeviceLinkTransaction(vertx,
							accessPoint, firstDevice, firstDeviceChannelIndex,
							secondDeviceChannelIndex, callerID, requestID,
							firstLinkPartner.getState());
			if (transactionManager.addTransaction(transaction))
			{
				startTransaction(accessPoint);
			}
		}
		else
		{
			sendBackendResponseObject(createBackendNotificationMessage(
					accessPoint.getID(), callerID, requestID,
					BackendNotificationType.TRANSMISSION_PENDING));
		}
	}

	/**
	 * Marks the central-device link TO_BE_REMOVED, persists the device and queues a removal
	 * transaction when reachable. RESPONSE_NAK is sent if the channel has no such partner, and
	 * TRANSMISSION_PENDING if the device is unreachable.
	 */
	public void handleRemoveCentralDeviceLinkCommand(String callerID,
			int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice firstDevice, int firstDeviceChannelIndex,
			int centralDeviceChannelIndex) throws DeviceNotFoundException,
			WrongAccessPointException, InvalidParameterLengthException
	{
		IChannel firstDeviceChannel = firstDevice
				.getChannel(firstDeviceChannelIndex);

		// Get object model link
		LinkPartner firstLinkPartner = new LinkPartner("CENTRAL_DEVICE",
				centralDeviceChannelIndex, accessPoint.getAddress());
		if (!firstDeviceChannel.getLinkPartners().contains(firstLinkPartner))
		{
			if (logger.isTraceEnabled())
			{
				logger.trace(String
						.format("The link that should be removed does not exist in the object model: %s:%d -> %s:%d",
								firstDevice.getID(), firstDeviceChannelIndex,
								"CENTRAL_DEVICE", centralDeviceChannelIndex));
			}
		}
		TransactionManager transactionManager = accessPoint
				.getTransactionManager();
		int index = firstDeviceChannel.getLinkPartners().indexOf(
				firstLinkPartner);
		// Unlike the device-pair removal, a missing link here ends in RESPONSE_NAK with nothing
		// persisted.
		if (index != -1)
		{
			// Update object model
			firstLinkPartner.setState(LinkState.TO_BE_REMOVED);
			firstDeviceChannel.getLinkPartners().set(index, firstLinkPartner);
			firstDevice.updateLinkConfigPending();
			DeviceConfigurationPendingNotificationDTO configPendingDTO = new DeviceConfigurationPendingNotificationDTO(
					accessPoint.getID(), firstDevice.getID(), "event", -1,
					BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED,
					Boolean.valueOf(firstDevice.isAnyTransmissionPending()));
			sendBackendResponseObject(configPendingDTO.toJson());

			// Save in persistence system
			PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO(
					PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE,
					firstDevice.getID());
			sendPersistenceCommandObject(commandDTO.toJson());
			if (firstDevice.isReachable())
			{
				Transaction transaction = TransactionTaskFactory
						.createRemoveCentralDeviceLinkTransaction(vertx,
								accessPoint, firstDevice,
								firstDeviceChannelIndex,
								centralDeviceChannelIndex, callerID, requestID);
				if (transactionManager.addTransaction(transaction))
				{
					startTransaction(accessPoint);
				}

			}
			else
			{
				sendBackendResponseObject(createBackendNotificationMessage(
						accessPoint.getID(), callerID, requestID,
						BackendNotificationType.TRANSMISSION_PENDING));
			}

		}
		else
		{
			sendBackendResponseObject(createBackendNotificationMessage(
					accessPoint.getID(), callerID, requestID,
					BackendNotificationType.RESPONSE_NAK));
		}
	}

	/**
	 * Answers straight from the object model without contacting the device. Partners are copied
	 * unfiltered, so entries still marked TO_BE_ADDED or TO_BE_REMOVED are listed too; only
	 * partner ID and channel index go into each LinkPartnerDTO.
	 */
	public void handleGetLinksCommand(String callerID, int requestID,
			ShareableHMIPAccessPoint accessPoint, IDevice device, int channelIndex)
	{
		IChannel channel = device.getChannel(channelIndex);

		ArrayList<LinkPartnerDTO> links = new ArrayList<LinkPartnerDTO>();
		for (LinkPartner link : channel.getLinkPartners())
		{
			links.add(new LinkPartnerDTO(link.getLinkPartnerID(), link
					.getChannelIndex()));
		}

		DeviceChannelLinksNotificationDTO notification = new DeviceChannelLinksNotificationDTO(
				accessPoint.getID(), device.getID(), channelIndex, callerID,
				requestID, BackendNotificationType.RESPONSE_LINK_LIST, links);
		sendBackendResponseObject(notification.toJson());
	}

	/**
	 * Asks the device itself for its links through a request-links transaction; unlike the create
	 * and remove handlers, no reachability check is made and no reply is sent here.
	 */
	public void handleAskLinksCommand(String callerID, int requestID,
			ShareableHMIPAccessPoint accessPoint, IDevice device, int channelIndex)
			throws DeviceNotFoundException, WrongAccessPointException
	{
		// The link list is requested from its first entry.
		byte startIndex = 0;

		TransactionManager transactionManager = accessPoint
				.getTransactionManager();
		Transaction transaction = TransactionTaskFactory
				.createRequestLinksTransaction(accessPoint, device,
						channelIndex, callerID, requestID, startIndex);
		if (transactionManager.addTransaction(transaction))
		{
			startTransaction(accessPoint);
		}
	}

	/**
	 * Stores new link parameters as pending and, once persistence confirms, sends them to the
	 * device. RESPONSE_NAK is returned if the channel has no partner matching the given device,
	 * channel and address.
	 */
	public void handleSetLinkConfigCommand(String callerID, int requestID,
			ShareableHMIPAccessPoint accessPoint, IDevice device,
			int channelIndex, IDevice linkPartnerDevice,
			int linkPartnerChannelIndex,
			Map<String, Object> parameters) throws ParameterNotFoundException,
			ConversionException, DeviceNotFoundException,
			WrongAccessPointException
	{
		IChannel channel = device.getChannel(channelIndex);

		// Update object model
		int index = channel.getLinkPartners().indexOf(
				new LinkPartner(linkPartnerDevice.getID(),
						linkPartnerChannelIndex, linkPartnerDevice
								.getAddress()));
		if (index == -1)
		{
			sendBackendResponseObject(createBackendNotificationMessage(
					accessPoint.getID(), callerID, requestID,
					BackendNotificationType.RESPONSE_NAK));
			return;
		}
		LinkPartner linkPartner = channel.getLinkPartners().get(index);
		// A link not yet created becomes TO_BE_ADDED_AND_CONFIGURED so its creation still happens;
		// every other state becomes TO_BE_CONFIGURED.
		if (linkPartner.getState() == LinkState.TO_BE_ADDED)
		{
			linkPartner.setState(LinkState.TO_BE_ADDED_AND_CONFIGURED);
		}
		else
		{
			linkPartner.setState(LinkState.TO_BE_CONFIGURED);
		}
		channel.getLinkPartners().set(index, linkPartner);
		// Called before the flag is read so the notification reflects the new state.
		device.updateLinkConfigPending();
		DeviceConfigurationPendingNotificationDTO configPendingDTO = new DeviceConfigurationPendingNotificationDTO(
				accessPoint.getID(), device.getID(), "event", -1,
				BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED,
				Boolean.valueOf(device.isAnyTransmissionPending()));
		sendBackendResponseObject(configPendingDTO.toJson());

		// Save in persistence system
		PersistenceDeviceLinkValuesCommandDTO commandDTO = new PersistenceDeviceLinkValuesCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK,
				device.getID(), channelIndex, linkPartnerDevice.getID(),
				linkPartnerChannelIndex, parameters);
		// Transmission waits for the persistence reply, so the device is only sent parameters that
		// were stored; a failed save ends in RESPONSE_NAK.
		sendPersistenceCommandObject(commandDTO.toJson(),
				new Handler<AsyncResult<Message<JsonObject>>>()
				{

					@Override
					public void handle(AsyncResult<Message<JsonObject>> event)
					{
						if (event.failed())
						{
							sendBackendResponseObject(createBackendNotificationMessage(
									accessPoint.getID(), callerID, requestID,
									BackendNotificationType.RESPONSE_NAK));
						}
						else if (device.isReachable())
						{
							// The pending values just saved are loaded back and handed to
							// SendLinkPendingConfigurationResponseHandler, which receives the
							// device, partner and caller details to continue the request.
							PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(
									PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK,
									device.getID(), channelIndex,
									linkPartner.getLinkPartnerID(),
									linkPartner.getChannelIndex());
							sendPersistenceCommandObject(
									commandDTO.toJson(),
									new SendLinkPendingConfigurationResponseHandler(
											vertx, device, linkPartner,
											channelIndex, accessPoint, callerID,
											requestID));
						}
						else
						{
							// The values stay stored as pending and the caller is told
							// TRANSMISSION_PENDING.
							sendBackendResponseObject(createBackendNotificationMessage(
									accessPoint.getID(), callerID, requestID,
									BackendNotificationType.TRANSMISSION_PENDING));
						}
					}
				});
	}

	/**
	 * Reads link parameters from persistence without contacting the device;
	 * GetConfigurationResponseHandler turns the stored result into the reply for this caller and
	 * request. The partner is given only as an ID string and is not checked against the object
	 * model.
	 */
	public void handleGetLinkConfigCommand(String callerID, int requestID,
			ShareableHMIPAccessPoint accessPoint, IDevice device,
			int channelIndex, String linkPartnerDeviceID,
			int linkPartnerChannelIndex)
	{
		PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_LINK,
				device.getID(), channelIndex, linkPartnerDeviceID,
				linkPartnerChannelIndex);
		GetConfigurationResponseHandler responseHandler = new GetConfigurationResponseHandler(
				vertx, accessPoint.getID(), device.getID(), channelIndex,
				callerID, requestID);
		sendPersistenceCommandObject(commandDTO.toJson(), responseHandler);
	}

	/**
	 * Starts a link-configuration read on the device by sending a START_LINKCONFIG command to the
	 * "transaction.subsystem" address; send is used without a reply handler, so no answer reaches
	 * this method.
	 */
	public void handleAskLinkConfigCommand(String callerID, int requestID,
			ShareableHMIPAccessPoint accessPoint, IDevice device,
			int channelIndex, String linkPartnerDeviceID,
			int linkPartnerChannelIndex)
	{
		TransactionSubsystemDynamicLinkCommandDTO commandDTO = new TransactionSubsystemDynamicLinkCommandDTO(
				accessPoint.getID(), device.getID(),
				TransactionSubsystemCommandType.DYNAMIC_TRANSACTION_COMMAND_START_LINKCONFIG,
				callerID, requestID, channelIndex, linkPartnerDeviceID,
				linkPartnerChannelIndex);
		vertx.eventBus().send("transaction.subsystem", commandDTO.toJson());
	}
}
