/*
 * Receives JSON backend commands, resolves their type from the "command" field, initialises that
 * type's DTO from the body and routes it by category. Common commands go straight to the common
 * handler. Every other command first needs its access point from the access point handler's map,
 * then goes to the access point, link or device branch. The device and link branches look up
 * devices and validate channel indexes before any handler method runs. The exception types caught
 * in handle are answered with a backend notification sent through the access point handler, chosen
 * by the kind of failure.
 */
package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.InclusionMode;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.server.core.backend.AccessPointNotFoundException;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.server.core.backend.ParameterNotFoundException;
import de.eq3.cbcs.server.core.backend.WrongAccessPointException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointBlackListCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointExchangeCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesDeviantAddressCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceDescriptionCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceExclusionCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceInclusionWithKeyCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceTypeCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.ICommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelParameterNotificationDTO;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

/**
 * Consumer of the backend commands on <code>backend.command.hmip</code>: each command goes by its category to the
 * common, access point, device or link subcommand handler. An unknown access point, device, channel or parameter, a
 * value that does not fit and an unknown command are answered by the notification for it.
 */
@WaitForCondition("persistent.data.loaded")
public class BackendCommandDispatcher extends AbstractVerticle implements Handler<Message<JsonObject>> {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(BackendCommandDispatcher.class);

	private CommonSubcommandHandler commonHandler;
	/**
	 * All four handlers are created in start with this verticle's vertx. The access point handler
	 * also serves the access point map and device lookups, and it sends every notification.
	 */
	private AccessPointSubcommandHandler accessPointHandler;
	private DeviceSubcommandHandler deviceHandler;
	private LinkSubcommandHandler linkHandler;

	@Override
	public void start() throws Exception {
		super.start();
		this.commonHandler = new CommonSubcommandHandler(this.vertx);
		this.accessPointHandler = new AccessPointSubcommandHandler(this.vertx);
		this.deviceHandler = new DeviceSubcommandHandler(this.vertx);
		this.linkHandler = new LinkSubcommandHandler(this.vertx);
		// Registration comes last, so handle never runs before the four handlers exist.
		this.vertx.eventBus().consumer("backend.command.hmip", this);
	}

	@Override
	public void handle(final Message<JsonObject> message) {
		// The type is resolved and its DTO created before the try block, so the catch clauses
		// below cover only initialisation and dispatch.
		final BackendCommandType commandType = BackendCommandType.getByValue(message.body().getString("command"));
		final ICommandDTO command = commandType.getCommandDTO();
		// Stays null if init throws or the DTO is not an AccessPointCommandDTO, and notify then
		// sends the notification without an access point ID.
		String accessPointID = null;
		try {
			command.init(message.body());
			accessPointID = command instanceof AccessPointCommandDTO ? ((AccessPointCommandDTO) command).getAccessPointId() : null;
			// An unknown type is still initialised above, so its caller and request IDs are
			// available for the NAK.
			if (commandType == BackendCommandType.UNKNOWN) {
				logger.debug("SYSTEM: unknown backend command {}", message.body().getString("command"));
				this.notify(command, accessPointID, BackendNotificationType.RESPONSE_NAK);
			} else if (BackendCommandType.BACKEND_COMMAND_CATEGORY_COMMON.equals(commandType.getCategory())) {
				this.handleCommonCommand(command);
			} else {
				// A missing access point is reported through the catch as UNKNOWN_ACCESS_POINT,
				// with the ID the command named.
				final ShareableHMIPAccessPoint accessPoint = this.accessPointHandler.getAccessPoints().get(accessPointID);
				if (accessPoint == null) {
					throw new AccessPointNotFoundException();
				}
				// Any category other than access point and link is treated as a device command. A
				// DTO that does not fit the cast throws ClassCastException, which the
				// RuntimeException clause answers.
				switch (commandType.getCategory()) {
					case BackendCommandType.BACKEND_COMMAND_CATEGORY_ACCESS_POINT:
						this.handleAccessPointCommand((AccessPointCommandDTO) command, accessPoint);
						break;
					case BackendCommandType.BACKEND_COMMAND_CATEGORY_LINK:
						this.handleLinkCommand((DeviceChannelCommandDTO) command, accessPoint);
						break;
					default:
						this.handleDeviceCommand((DeviceCommandDTO) command, accessPoint);
						break;
				}
			}
		} catch (final AccessPointNotFoundException e) {
			this.notify(command, accessPointID, BackendNotificationType.UNKNOWN_ACCESS_POINT);
		} catch (final DeviceNotFoundException e) {
			this.notify(command, accessPointID, BackendNotificationType.UNKNOWN_DEVICE);
		} catch (final WrongAccessPointException e) {
			this.notify(command, accessPointID, BackendNotificationType.WRONG_ACCESS_POINT);
		} catch (final ChannelNotFoundException e) {
			this.notify(command, accessPointID, BackendNotificationType.INVALID_CHANNEL);
		} catch (final ParameterNotFoundException e) {
			// This clause assumes a channel command, because the notification carries the device,
			// the channel index and the missing parameter name from the exception.
			final DeviceChannelCommandDTO channelCommand = (DeviceChannelCommandDTO) command;
			this.accessPointHandler.sendBackendResponseObject(new DeviceChannelParameterNotificationDTO(accessPointID,
					channelCommand.getDeviceId(), channelCommand.getChannelIndex(), command.getCallerId(), command.getRequestId(),
					BackendNotificationType.UNKNOWN_PARAMETER, e.getParameterName()).toJson());
		} catch (final ConversionException | InvalidParameterLengthException | InvalidEnumValueException e) {
			// Values that cannot be converted, have the wrong length or hold an invalid enum value
			// are logged only at debug level and answered with INVALID_PARAMETER_VALUE.
			logger.debug("AP {}: backend command {} not executed: {}", accessPointID, commandType, e.toString());
			this.notify(command, accessPointID, BackendNotificationType.INVALID_PARAMETER_VALUE);
		} catch (final RuntimeException e) {
			// Any other runtime failure is logged with its stack trace but answered with the same
			// INVALID_PARAMETER_VALUE notification.
			logger.error("AP " + accessPointID + ": backend command " + commandType + " failed", e);
			this.notify(command, accessPointID, BackendNotificationType.INVALID_PARAMETER_VALUE);
		}
	}

	private void handleCommonCommand(final ICommandDTO command) {
		final String callerID = command.getCallerId();
		final int requestID = command.getRequestId();
		// Each case casts the DTO to the type whose field its handler needs. The default branch
		// takes any common type not matched above.
		switch (command.getCommandType()) {
			case FIRMWARE_UPDATE_LOAD_ALL:
				this.commonHandler.handleFirmwareUpdateLoadAll(callerID, requestID);
				break;
			case FIRMWARE_UPDATE_LOAD_TYPE:
				this.commonHandler.handleFirmwareUpdateLoadType(callerID, requestID, ((DeviceTypeCommandDTO) command).getDeviceTypeId());
				break;
			case FIRMWARE_UPDATE_LOAD_TYPES:
				this.commonHandler.handleFirmwareUpdateLoadTypes(callerID, requestID,
						((DeviceDescriptionCommandDTO) command).getDeviceDescriptionId());
				break;
			default: // LIST_ACCESSPOINTS
				this.commonHandler.handleGetAccessPointList(callerID, requestID);
				break;
		}
	}

	private void handleAccessPointCommand(final AccessPointCommandDTO command, final ShareableHMIPAccessPoint accessPoint)
			throws AccessPointNotFoundException {
		final String callerID = command.getCallerId();
		final int requestID = command.getRequestId();
		switch (command.getCommandType()) {
			case LIST_DEVICES:
				this.accessPointHandler.handleListDevicesCommand(callerID, requestID, accessPoint);
				break;
			case INCLUSION_ALL:
				// INCLUSION_ALL and INCLUSION_STOP share one handler method and differ only in the
				// inclusion mode passed.
				this.accessPointHandler.handleSetInclusionModeCommand(callerID, requestID, accessPoint, InclusionMode.MODE_ALL);
				break;
			case INCLUSION_STOP:
				this.accessPointHandler.handleSetInclusionModeCommand(callerID, requestID, accessPoint, InclusionMode.MODE_OFF);
				break;
			case INCLUSION_ONE:
				// A whitelist inclusion without a key calls the overload without the key argument,
				// while INCLUSION_ONE_WITH_KEY calls it with one.
				this.accessPointHandler.handleInclusionWhitelistCommand(callerID, requestID, accessPoint,
						((DeviceCommandDTO) command).getDeviceId());
				break;
			case INCLUSION_ONE_WITH_KEY:
				final DeviceInclusionWithKeyCommandDTO keyCommand = (DeviceInclusionWithKeyCommandDTO) command;
				this.accessPointHandler.handleInclusionWhitelistCommand(callerID, requestID, accessPoint, keyCommand.getDeviceId(),
						keyCommand.getInclusionKey());
				break;
			case COPROCESSOR_FACTORY_RESET:
				this.accessPointHandler.handleCoprocessorFactoryResetCommand(callerID, requestID, accessPoint);
				break;
			case COPROCESSOR_GET_DUTY_CYCLE:
				this.accessPointHandler.handleCoprocessorGetDutyCycleCommand(callerID, requestID, accessPoint);
				break;
			case COPROCESSOR_GET_DEFAULT_IP:
				this.accessPointHandler.handleCoprocessorGetDefaultIpCommand(callerID, requestID, accessPoint);
				break;
			case COPROCESSOR_READD_LINKPARTNER:
				this.accessPointHandler.handleCoprocessorReaddLinkPartnerCommand(callerID, requestID, accessPoint);
				break;
			case ACCESSPOINT_EXCHANGE_INIT:
				// The exchange target is looked up in the same map. If it is missing, handle still
				// reports the source access point's ID with UNKNOWN_ACCESS_POINT.
				final ShareableHMIPAccessPoint newAccessPoint = this.accessPointHandler.getAccessPoints().get(
						((AccessPointExchangeCommandDTO) command).getNewAccessPointId());
				if (newAccessPoint == null) {
					throw new AccessPointNotFoundException();
				}
				this.accessPointHandler.handleAccessPointExchangeCommand(callerID, requestID, accessPoint, newAccessPoint);
				break;
			case ACCESSPOINT_BLACKLIST_ADD:
				this.accessPointHandler.handleBlackListAddCommand(callerID, requestID, accessPoint,
						((AccessPointBlackListCommandDTO) command).getReasonParameter());
				break;
			default: // ACCESSPOINT_BLACKLIST_REMOVE
				this.accessPointHandler.handleBlackListRemoveCommand(callerID, requestID, accessPoint);
				break;
		}
	}

	private void handleDeviceCommand(final DeviceCommandDTO command, final ShareableHMIPAccessPoint accessPoint) throws DeviceNotFoundException,
			WrongAccessPointException, ChannelNotFoundException, ParameterNotFoundException, ConversionException,
			InvalidParameterLengthException, InvalidEnumValueException {
		final String callerID = command.getCallerId();
		final int requestID = command.getRequestId();
		// The device is looked up before anything else, so a lookup failure stops the command
		// before any channel check or handler call.
		final IDevice device = this.accessPointHandler.getDevice(accessPoint, command.getDeviceId());
		// Only channel commands are checked, and all others pass channel 0. For example, a channel
		// index of -1 throws ChannelNotFoundException, and handle answers it with INVALID_CHANNEL
		// before any handler runs.
		final int channelIndex = command instanceof DeviceChannelCommandDTO ? checkChannel(device, ((DeviceChannelCommandDTO) command).getChannelIndex()) : 0;
		switch (command.getCommandType()) {
			case DEVICE_VALUE_SET:
				// A plain value set passes null as the deviant address. The deviant address case
				// uses the same handler method with the address from its DTO.
				this.deviceHandler.handleSetValuesCommand(callerID, requestID, accessPoint, device, channelIndex,
						((DeviceChannelValuesCommandDTO) command).getValues(), null);
				break;
			case DEVICE_VALUE_SET_DEVIANT_ADDRESS:
				final DeviceChannelValuesDeviantAddressCommandDTO deviantCommand = (DeviceChannelValuesDeviantAddressCommandDTO) command;
				this.deviceHandler.handleSetValuesCommand(callerID, requestID, accessPoint, device, channelIndex, deviantCommand.getValues(),
						deviantCommand.getDeviantAddress());
				break;
			case DEVICE_VALUE_GET:
				this.deviceHandler.handleGetValuesCommand(callerID, requestID, accessPoint, device, channelIndex);
				break;
			case DEVICE_VALUE_ASK:
				this.deviceHandler.handleAskValuesCommand(callerID, requestID, accessPoint, device, channelIndex);
				break;
			case DEVICE_SERVICE_ASK:
				this.deviceHandler.handleAskServiceCommand(callerID, requestID, accessPoint, device);
				break;
			case DEVICE_CONFIG_SET:
				this.deviceHandler.handleSetConfigCommand(callerID, requestID, accessPoint, device, channelIndex,
						((DeviceChannelValuesCommandDTO) command).getValues());
				break;
			case DEVICE_CONFIG_GET:
				this.deviceHandler.handleGetConfigCommand(callerID, requestID, accessPoint, device, channelIndex);
				break;
			case DEVICE_CONFIG_ASK:
				this.deviceHandler.handleAskConfigCommand(callerID, requestID, accessPoint, device, channelIndex);
				break;
			case DEVICE_CONFIG_RESTORE:
				this.deviceHandler.handleRestoreConfigCommand(callerID, requestID, accessPoint, device, channelIndex);
				break;
			case DEVICE_CONFIG_CLONE:
				final LinkCommandDTO cloneCommand = (LinkCommandDTO) command;
				// Cloning looks up and channel-checks the target device too, so a bad target stops
				// the command before the handler is called.
				final IDevice targetDevice = this.accessPointHandler.getDevice(accessPoint, cloneCommand.getSecondDeviceId());
				this.deviceHandler.handleCloneConfigCommand(callerID, requestID, accessPoint, device, channelIndex, targetDevice,
						checkChannel(targetDevice, cloneCommand.getSecondChannelIndex()));
				break;
			case DEVICE_EXCLUDE:
				this.deviceHandler.handleExcludeCommand(callerID, requestID, accessPoint, device, ((DeviceExclusionCommandDTO) command).isSendRequest());
				break;
			case DEVICE_DO_UPDATE:
				this.deviceHandler.handleDoUpdateCommand(callerID, requestID, accessPoint, device);
				break;
			case DEVICE_DO_UPDATE_CANCEL_PENDING:
				this.deviceHandler.handleCancelPendingUpdateCommand(callerID, requestID, accessPoint, device);
				break;
			case DEVICE_LISTENER_MODE_UPDATE:
				this.deviceHandler.handleListenerModeUpdateCommand(callerID, requestID, accessPoint, device);
				break;
			default: // ROUTING_TABLE_ASK
				this.deviceHandler.handleAskRoutingTableCommand(callerID, requestID, accessPoint, device);
				break;
		}
	}

	private void handleLinkCommand(final DeviceChannelCommandDTO command, final ShareableHMIPAccessPoint accessPoint) throws DeviceNotFoundException,
			WrongAccessPointException, ChannelNotFoundException, ParameterNotFoundException, ConversionException,
			InvalidParameterLengthException, InvalidEnumValueException {
		final String callerID = command.getCallerId();
		final int requestID = command.getRequestId();
		final IDevice device = this.accessPointHandler.getDevice(accessPoint, command.getDeviceId());
		final int channelIndex = checkChannel(device, command.getChannelIndex());
		// Listing and asking links need only the first device and channel, so they return before
		// the cast to LinkCommandDTO, which these commands do not need.
		if (command.getCommandType() == BackendCommandType.LINKS_GET) {
			this.linkHandler.handleGetLinksCommand(callerID, requestID, accessPoint, device, channelIndex);
			return;
		} else if (command.getCommandType() == BackendCommandType.LINKS_ASK) {
			this.linkHandler.handleAskLinksCommand(callerID, requestID, accessPoint, device, channelIndex);
			return;
		}
		final LinkCommandDTO linkCommand = (LinkCommandDTO) command;
		// the access point as link partner is the central device
		final boolean central = accessPoint.getID().equals(linkCommand.getSecondDeviceId())
				|| LinkPartner.CENTRAL_DEVICE_LINK_PARTNER_ID.equals(linkCommand.getSecondDeviceId());
		// When the second ID is the access point's own ID, it is replaced by
		// CENTRAL_DEVICE_LINK_PARTNER_ID, so later handlers see one ID for the central device. No
		// device lookup is done in that case, and partner stays null.
		final String partnerID = central ? LinkPartner.CENTRAL_DEVICE_LINK_PARTNER_ID : linkCommand.getSecondDeviceId();
		final int partnerChannelIndex = linkCommand.getSecondChannelIndex();
		final IDevice partner = central ? null : this.accessPointHandler.getDevice(accessPoint, partnerID);
		// The partner channel is validated only for a device partner. For the central device, the
		// index is passed through unchecked.
		if (partner != null) {
			checkChannel(partner, partnerChannelIndex);
		}
		switch (command.getCommandType()) {
			case LINK_CREATE:
				if (central) {
					this.linkHandler.handleCreateCentralDeviceLinkCommand(callerID, requestID, accessPoint, device, channelIndex, partnerChannelIndex);
				} else {
					this.linkHandler.handleCreateLinkCommand(callerID, requestID, accessPoint, device, channelIndex, partner, partnerChannelIndex);
				}
				break;
			case LINK_REMOVE:
				if (central) {
					this.linkHandler.handleRemoveCentralDeviceLinkCommand(callerID, requestID, accessPoint, device, channelIndex, partnerChannelIndex);
				} else {
					this.linkHandler.handleRemoveLinkCommand(callerID, requestID, accessPoint, device, channelIndex, partner, partnerChannelIndex);
				}
				break;
			case LINK_CONFIG_SET:
				// Link configuration can be set only with a device partner. A central partner
				// leaves partner null and is answered as UNKNOWN_DEVICE.
				if (partner == null) {
					throw new DeviceNotFoundException();
				}
				this.linkHandler.handleSetLinkConfigCommand(callerID, requestID, accessPoint, device, channelIndex, partner, partnerChannelIndex,
						((LinkValuesCommandDTO) command).getValues());
				break;
			case LINK_CONFIG_GET:
				// Get and ask take the partner ID instead of a device, so they also accept the
				// central device as partner.
				this.linkHandler.handleGetLinkConfigCommand(callerID, requestID, accessPoint, device, channelIndex, partnerID, partnerChannelIndex);
				break;
			default: // LINK_CONFIG_ASK
				this.linkHandler.handleAskLinkConfigCommand(callerID, requestID, accessPoint, device, channelIndex, partnerID, partnerChannelIndex);
				break;
		}
	}

	private static int checkChannel(final IDevice device, final int channelIndex) throws ChannelNotFoundException {
		// Negative indexes are rejected before getChannel is asked, and an index the device has no
		// channel for is rejected too. The index comes back unchanged so callers can use it
		// inline.
		if (channelIndex < 0 || device.getChannel(channelIndex) == null) {
			throw new ChannelNotFoundException();
		}
		return channelIndex;
	}

	private void notify(final ICommandDTO command, final String accessPointID, final BackendNotificationType notificationType) {
		// A null access point ID selects the overload without an access point, so errors raised
		// before the ID is known can still be answered.
		this.accessPointHandler.sendBackendResponseObject(accessPointID == null
				? this.accessPointHandler.createBackendNotificationMessage(command.getCallerId(), command.getRequestId(), notificationType)
				: this.accessPointHandler.createBackendNotificationMessage(accessPointID, command.getCallerId(), command.getRequestId(),
						notificationType));
	}

	/** The channel index of a command is not one of the device */
	private static class ChannelNotFoundException extends Exception {
		/**
		 * Private and checked, so this exception is thrown and caught only inside this class,
		 * where handle maps it to INVALID_CHANNEL.
		 */
		private static final long serialVersionUID = 1L;
	}

}
