package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.StateDescription;
import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.IParameterValue;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationFrameType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionActionType;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionCommandFrame;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionData;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionDataType;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionTime;
import de.eq3.cbcs.protocol.hmip.application.ServiceFrame;
import de.eq3.cbcs.protocol.hmip.application.ServiceType;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementCommandType;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementHeader;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableRequestFrame;
import de.eq3.cbcs.server.core.backend.ParameterNotFoundException;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.otau.util.FirmwareImage;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemCommandType;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicCommandDTO;
import de.eq3.cbcs.server.core.vertx.handler.GetConfigurationResponseHandler;
import de.eq3.cbcs.server.core.vertx.handler.SendPendingConfigurationResponseHandler;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceConfigurationPendingNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceUpdateStateNotificationDTO;

import io.vertx.core.AsyncResult;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Handler for "device" subcommands: values, configuration, exclusion, firmware update activation, listener mode
 * and routing table of one device.
 */
public class DeviceSubcommandHandler extends AbstractSubcommandHandler {

	/** Level written for a boolean STATE true: 1.0 of the LEVEL converter (factor 200) */
	private static final byte FULL_LEVEL = (byte) 200;

	/** Largest value of a {@link DirectExecutionTime} (14 bits) */
	private static final int MAX_TIME_VALUE = 0x3FFF;

	/**
	 * Constructor.
	 * 
	 * @param vertx A Vertx instance.
	 */
	public DeviceSubcommandHandler(final Vertx vertx) {
		super(vertx);
	}

	/**
	 * Handles the "set values" command: the values are converted by the state parameters of the channel into direct
	 * execution frames, one per action, sent to the device or, with a deviant address, to that address (no answer is
	 * awaited there).
	 * 
	 * @param deviantAddress The hex address to send to instead of the device's, or null.
	 * @throws ParameterNotFoundException if the channel has no writable state parameter of a name.
	 * @throws ConversionException if a value does not fit its parameter.
	 */
	public void handleSetValuesCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint,
			final IDevice device, final int channelIndex, final Map<String, Object> values, final String deviantAddress)
			throws ParameterNotFoundException, ConversionException, InvalidParameterLengthException {
		final IChannel channel = device.getChannel(channelIndex);
		final byte[] destination = ByteArrayUtils.getBytes(deviantAddress != null ? deviantAddress : device.getAddress());
		ByteArrayUtils.validateParameterLength(destination, 3, "destination address");
		final Map<DirectExecutionActionType, DirectExecutionCommandFrame> frames = new LinkedHashMap<>();
		// device specific data of a frame, by data type and occurrence
		final Map<String, byte[]> data = new LinkedHashMap<>();
		for (final Map.Entry<String, Object> value : values.entrySet()) {
			final StateParameter parameter = channel.getStateParameter(value.getKey());
			if (parameter == null || parameter.getDirectExecutionCode() == StateParameter.NOT_WRITEABLE_EXECUTION_CODE) {
				throw new ParameterNotFoundException(value.getKey());
			}
			final DirectExecutionActionType action;
			try {
				action = DirectExecutionActionType.getByValue(parameter.getDirectExecutionCode());
			} catch (final InvalidEnumValueException e) {
				throw new ParameterNotFoundException(value.getKey());
			}
			final byte[] physical = parameter.getTypeConverter().convertLogicalToPhysical(value.getValue());
			DirectExecutionCommandFrame frame = frames.get(action);
			if (frame == null) {
				frame = new DirectExecutionCommandFrame(new ApplicationHeader(new byte[3], destination, deviantAddress == null, false,
						ApplicationFrameType.DIRECT_EXECUTION_COMMAND, accessPoint.getApplicationSequenceNumber()));
				frame.setActionType(action);
				frame.setChannelNumber((byte) channelIndex);
				frame.setDeviceSpecificData(new ArrayList<DirectExecutionData>());
				frames.put(action, frame);
			}
			if (action == DirectExecutionActionType.EXECUTION_START) {
				switch (parameter.getDataIndex()) {
					case 0:
						frame.setLevel(value.getValue() instanceof Boolean ? (Boolean.TRUE.equals(value.getValue()) ? FULL_LEVEL : 0)
								: physical[physical.length - 1]);
						break;
					case 1:
						frame.setTimeSpan(getTime(ByteArrayUtils.readInt(physical, 0, physical.length)));
						break;
					default:
						frame.setOnTime(getTime(ByteArrayUtils.readInt(physical, 0, physical.length)));
						break;
				}
			} else if (parameter.getDirectExecutionCode() < 0 || action == DirectExecutionActionType.SET_WEEK_PROGRAM_TARGET_CHANNEL_LOCK) {
				final DirectExecutionDataType dataType;
				try {
					dataType = DirectExecutionDataType.getByValue(parameter.getDataType());
				} catch (final InvalidEnumValueException e) {
					throw new ParameterNotFoundException(value.getKey());
				}
				final String key = action + "/" + dataType + "/" + parameter.getDataTypeOccurrence();
				byte[] datum = data.get(key);
				if (datum == null) {
					datum = new byte[dataType.getLength()];
					data.put(key, datum);
					frame.getDeviceSpecificData().add(new DirectExecutionData(dataType, datum));
				}
				addDataPart(datum, physical, parameter.getDataIndex(), dataType);
			}
		}
		final Transaction transaction = TransactionTaskFactory.createSendFramesTransaction(device, new ArrayList<>(frames.values()),
				deviantAddress == null, callerID, requestID);
		this.addTransaction(accessPoint, transaction);
	}

	/**
	 * Handles the "get values" command: the stored values of the channel's state parameters.
	 */
	public void handleGetValuesCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint,
			final IDevice device, final int channelIndex) {
		final IChannel channel = device.getChannel(channelIndex);
		final Map<String, Object> values = new HashMap<>();
		final StateDescription stateDescription = channel.getChannelDescription().getChannelTypeDescription().getStateDescription();
		if (stateDescription != null) {
			for (final StateParameter parameter : stateDescription.getParameters()) {
				final IParameterValue value = channel.getParameterValue(parameter.getName());
				if (value != null && value.getValue() != null) {
					values.put(parameter.getName(), value.getValue());
				}
			}
		}
		this.sendBackendResponseObject(new DeviceChannelValuesNotificationDTO(accessPoint.getID(), device.getID(), channelIndex, callerID,
				requestID, BackendNotificationType.RESPONSE_STATUS_DATA, values).toJson());
	}

	/**
	 * Handles the "ask values" command: a status request to the channel, answered by a status frame.
	 */
	public void handleAskValuesCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint,
			final IDevice device, final int channelIndex) throws InvalidEnumValueException, InvalidParameterLengthException {
		final MacFrame frame = new MacFrame(new ApplicationHeader(new byte[3], ByteArrayUtils.getBytes(device.getAddress()), true, false,
				ApplicationFrameType.STATUS_REQUEST, accessPoint.getApplicationSequenceNumber()));
		frame.setPayload(new byte[] { (byte) channelIndex });
		this.sendFrames(callerID, requestID, accessPoint, device, frame);
	}

	/**
	 * Handles the "ask service data" command: the device info and the statistics of the device.
	 */
	public void handleAskServiceCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint,
			final IDevice device) {
		final List<IHomeMaticIPFrame> frames = new ArrayList<>();
		for (final ServiceType serviceType : new ServiceType[] { ServiceType.REQUEST_DEVICE_INFO, ServiceType.REQUEST_STATISTICS }) {
			final ServiceFrame frame = new ServiceFrame(new ApplicationHeader(new byte[3], ByteArrayUtils.getBytes(device.getAddress()), true,
					false, ApplicationFrameType.SERVICE, accessPoint.getApplicationSequenceNumber()));
			frame.setServiceType(serviceType);
			frames.add(frame);
		}
		this.addTransaction(accessPoint, TransactionTaskFactory.createSendFramesTransaction(device, frames, true, callerID, requestID));
	}

	/**
	 * Handles the "set configuration" command: the values are saved as pending configuration and sent when the device
	 * is reachable.
	 * 
	 * @throws ParameterNotFoundException if the channel has no configuration parameter of a name.
	 * @throws ConversionException if a value does not fit its parameter.
	 */
	public void handleSetConfigCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint,
			final IDevice device, final int channelIndex, final Map<String, Object> parameters)
			throws ParameterNotFoundException, ConversionException {
		final IChannel channel = device.getChannel(channelIndex);
		for (final Map.Entry<String, Object> parameter : parameters.entrySet()) {
			final ConfigurationParameter configurationParameter = channel.getConfigurationParameter(parameter.getKey());
			if (configurationParameter == null) {
				throw new ParameterNotFoundException(parameter.getKey());
			}
			configurationParameter.getTypeConverter().convertLogicalToPhysical(parameter.getValue());
		}
		this.setPendingConfiguration(callerID, requestID, accessPoint, device, channelIndex, parameters,
				PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION);
	}

	/**
	 * Handles the "get configuration" command: the stored configuration of the channel.
	 */
	public void handleGetConfigCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint,
			final IDevice device, final int channelIndex) {
		this.sendPersistenceCommandObject(new PersistenceDeviceChannelCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION,
				device.getID(), channelIndex).toJson(), new GetConfigurationResponseHandler(this.vertx, accessPoint.getID(), device.getID(),
				channelIndex, callerID, requestID));
	}

	/**
	 * Handles the "ask configuration" command: the transaction subsystem reads the configuration from the device.
	 */
	public void handleAskConfigCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint,
			final IDevice device, final int channelIndex) {
		final TransactionSubsystemDynamicCommandDTO commandDTO = new TransactionSubsystemDynamicCommandDTO(accessPoint.getID(),
				device.getID(), TransactionSubsystemCommandType.DYNAMIC_TRANSACTION_COMMAND_START_CONFIG, callerID, requestID, channelIndex);
		this.vertx.eventBus().send("transaction.subsystem", commandDTO.toJson());
	}

	/**
	 * Handles the "restore configuration" command: the stored configuration of the channel is sent to the device again
	 * (after a re-inclusion), also the values it holds already.
	 */
	public void handleRestoreConfigCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint,
			final IDevice device, final int channelIndex) {
		this.copyConfiguration(callerID, requestID, accessPoint, device, channelIndex, device, channelIndex,
				PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION);
	}

	/**
	 * Handles the "clone configuration" command: the stored configuration of a channel is set on the target channel.
	 */
	public void handleCloneConfigCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint,
			final IDevice device, final int channelIndex, final IDevice targetDevice, final int targetChannelIndex) {
		this.copyConfiguration(callerID, requestID, accessPoint, device, channelIndex, targetDevice, targetChannelIndex,
				PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION);
	}

	/**
	 * Handles the "exclude" command. With <code>sendRequest</code> the device is asked to leave the network, a sleeping
	 * device when it is reachable next.
	 */
	public void handleExcludeCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint,
			final IDevice device, final boolean sendRequest) throws InvalidParameterLengthException {
		if (sendRequest && !device.isReachable()) {
			device.setInclusionState(InclusionState.TO_BE_EXCLUDED);
			this.savePendingState(callerID, requestID, accessPoint, device);
			return;
		}
		this.addTransaction(accessPoint, TransactionTaskFactory.createExcludeTransaction(this.vertx, accessPoint, device, sendRequest,
				callerID, requestID));
	}

	/**
	 * Handles the "do update" command: a device with a delivered firmware image is told to update, a sleeping one when
	 * it is reachable next.
	 */
	public void handleDoUpdateCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint,
			final IDevice device) {
		final LocalMap<DeviceTypeMapKey, FirmwareImage> firmwareImages = this.vertx.sharedData().getLocalMap("server.core.vertx.firmwareimages");
		final FirmwareImage image = firmwareImages.get(new DeviceTypeMapKey(device.getDeviceType().getManufacturerCode(),
				device.getDeviceType().getId()));
		final HMIPDeviceFirmwareUpdateState state = device.getUpdateState();
		if (image == null || (state != HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE && state != HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING)) {
			this.sendBackendResponseObject(this.createBackendNotificationMessage(accessPoint.getID(), callerID, requestID,
					BackendNotificationType.RESPONSE_NAK));
			return;
		}
		if (!device.isReachable() && state != HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING) {
			this.setUpdateState(accessPoint, device, HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING);
			this.savePendingState(callerID, requestID, accessPoint, device);
			return;
		}
		this.sendFrames(callerID, requestID, accessPoint, device, HomeMaticIPFrameFactory.createOtauUpdateDoFrame(new byte[3],
				ByteArrayUtils.getBytes(device.getAddress()), accessPoint.getApplicationSequenceNumber(), image.getFirmwareMac(),
				device.getListenerMode()));
	}

	/**
	 * Handles the "cancel pending update" command.
	 */
	public void handleCancelPendingUpdateCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint,
			final IDevice device) {
		BackendNotificationType notificationType = BackendNotificationType.RESPONSE_NAK;
		if (device.getUpdateState() == HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING) {
			this.setUpdateState(accessPoint, device, HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE);
			this.saveDevice(accessPoint, device);
			notificationType = BackendNotificationType.RESPONSE_ACK;
		}
		this.sendBackendResponseObject(this.createBackendNotificationMessage(accessPoint.getID(), callerID, requestID, notificationType));
	}

	/**
	 * Handles the "listener mode update" command: the coprocessor gets the device's current listener mode.
	 */
	public void handleListenerModeUpdateCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint,
			final IDevice device) {
		this.addTransaction(accessPoint, TransactionTaskFactory.createListenerModeUpdateTransaction(device, callerID, requestID));
	}

	/**
	 * Handles the "ask routing table" command: the router's answer is collected by the route management handler.
	 */
	public void handleAskRoutingTableCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint,
			final IDevice device) {
		this.sendFrames(callerID, requestID, accessPoint, device, new RoutingTableRequestFrame(new RouteManagementHeader(new byte[3],
				ByteArrayUtils.getBytes(device.getAddress()), RouteManagementCommandType.ROUTING_TABLE_REQUEST)));
	}

	private void sendFrames(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint, final IDevice device,
			final IHomeMaticIPFrame frame) {
		this.addTransaction(accessPoint, TransactionTaskFactory.createSendFramesTransaction(device, Arrays.asList(frame), true, callerID,
				requestID));
	}

	private void addTransaction(final ShareableHMIPAccessPoint accessPoint, final Transaction transaction) {
		if (accessPoint.getTransactionManager().addTransaction(transaction)) {
			this.startTransaction(accessPoint);
		}
	}

	/**
	 * Loads the stored configuration of a channel and saves it as pending configuration of the target channel.
	 */
	private void copyConfiguration(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint,
			final IDevice device, final int channelIndex, final IDevice targetDevice, final int targetChannelIndex,
			final PersistenceCommandType saveCommand) {
		this.sendPersistenceCommandObject(new PersistenceDeviceChannelCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION,
				device.getID(), channelIndex).toJson(), (final AsyncResult<Message<JsonObject>> reply) -> {
					if (reply.failed() || reply.result().body() == null) {
						this.sendBackendResponseObject(this.createBackendNotificationMessage(accessPoint.getID(), callerID, requestID,
								BackendNotificationType.RESPONSE_NAK));
						return;
					}
					this.setPendingConfiguration(callerID, requestID, accessPoint, targetDevice, targetChannelIndex,
							reply.result().body().getMap(), saveCommand);
				});
	}

	/**
	 * Saves the configuration as pending and sends the pending configuration of the channel if the device is reachable.
	 */
	private void setPendingConfiguration(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint,
			final IDevice device, final int channelIndex, final Map<String, Object> parameters, final PersistenceCommandType saveCommand) {
		final PersistenceDeviceChannelValuesCommandDTO commandDTO = new PersistenceDeviceChannelValuesCommandDTO(saveCommand, device.getID(),
				channelIndex, parameters);
		this.sendPersistenceCommandObject(commandDTO.toJson(), (final AsyncResult<Message<JsonObject>> reply) -> {
			if (reply.failed()) {
				this.sendBackendResponseObject(this.createBackendNotificationMessage(accessPoint.getID(), callerID, requestID,
						BackendNotificationType.RESPONSE_NAK));
				return;
			}
			device.setDeviceConfigPending(true);
			if (device.isReachable()) {
				this.saveDevice(accessPoint, device);
				this.sendPersistenceCommandObject(new PersistenceDeviceChannelCommandDTO(
						PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION, device.getID(), channelIndex).toJson(),
						new SendPendingConfigurationResponseHandler(this.vertx, channelIndex, device, accessPoint, callerID, requestID));
			} else {
				this.savePendingState(callerID, requestID, accessPoint, device);
			}
		});
	}

	/**
	 * Saves the device with what is pending on it, tells the backend and answers that the transmission is pending.
	 */
	private void savePendingState(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint,
			final IDevice device) {
		this.saveDevice(accessPoint, device);
		this.sendBackendResponseObject(this.createBackendNotificationMessage(accessPoint.getID(), callerID, requestID,
				BackendNotificationType.TRANSMISSION_PENDING));
	}

	private void saveDevice(final ShareableHMIPAccessPoint accessPoint, final IDevice device) {
		this.sendPersistenceCommandObject(new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE,
				device.getID()).toJson());
		this.sendBackendResponseObject(new DeviceConfigurationPendingNotificationDTO(accessPoint.getID(), device.getID(), "event", -1,
				BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED, device.isAnyTransmissionPending()).toJson());
	}

	private void setUpdateState(final ShareableHMIPAccessPoint accessPoint, final IDevice device, final HMIPDeviceFirmwareUpdateState state) {
		((HMIPDevice) device).setUpdateState(state);
		this.sendBackendResponseObject(new DeviceUpdateStateNotificationDTO(accessPoint.getID(), device.getID(), "event", -1,
				BackendNotificationType.DEVICE_UPDATE_STATE_CHANGED, state.name()).toJson());
	}

	/**
	 * A duration in 100 ms, written as {@link DirectExecutionTime}: the unit (0.1 s, 1 s, 1 min, 1 h) in the top 2 bits,
	 * the value in the lower 14 bits.
	 */
	private static DirectExecutionTime getTime(final int tenths) {
		final int[] unitTenths = { 1, 10, 600, 36000 };
		int unit = 0;
		while (unit < unitTenths.length - 1 && (tenths + unitTenths[unit] - 1) / unitTenths[unit] > MAX_TIME_VALUE) {
			unit++;
		}
		final int value = Math.min(MAX_TIME_VALUE, (tenths + unitTenths[unit] - 1) / unitTenths[unit]);
		return new DirectExecutionTime(new byte[] { (byte) ((unit << 6) | (value >> 8)), (byte) value });
	}

	/**
	 * Adds the physical value of one parameter to a device specific datum, right-aligned; in a duration, set point or
	 * differential temperature the part with data index 0 (unit or mode) takes the top 2 bits.
	 */
	private static void addDataPart(final byte[] datum, final byte[] physical, final int dataIndex, final DirectExecutionDataType dataType) {
		final boolean topBits = dataIndex == 0 && (dataType == DirectExecutionDataType.DURATION
				|| dataType == DirectExecutionDataType.TEMPERATURE_SET_POINT || dataType == DirectExecutionDataType.DIFFERENTIAL_TEMPERATURE);
		if (topBits) {
			datum[0] |= (byte) (physical[physical.length - 1] << 6);
			return;
		}
		for (int i = 1; i <= Math.min(datum.length, physical.length); i++) {
			datum[datum.length - i] |= physical[physical.length - i];
		}
	}

}
