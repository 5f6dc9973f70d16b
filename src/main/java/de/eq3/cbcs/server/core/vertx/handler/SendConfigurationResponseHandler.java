/*
 * Turns logical configuration values for one device channel into byte-indexed configuration data,
 * grouped by list number, and queues transactions that write it through the access point's
 * transaction manager. sendConfiguration fills newConfiguration first. When a parameter covers
 * only part of a byte, it asks "persistence.hmip" for the stored channel configuration and waits.
 * The reply arrives in handle on this same object, which ORs the untouched stored bits into the
 * new bytes before startTransaction runs. Errors are published on "backend.notification.hmip" with
 * the caller and request IDs.
 */
package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.hmipcommand.DevicePersistenceCommand;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationData;
import de.eq3.cbcs.server.core.backend.ParameterNotFoundException;
import de.eq3.cbcs.server.core.devicemanagement.CyclicTimeoutUpdateCommand;
import de.eq3.cbcs.server.core.devicemanagement.NotifyDeviceConfigurationPendingChangedCommand;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelParameterNotificationDTO;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SendConfigurationResponseHandler implements Handler<AsyncResult<Message<JsonObject>>> {


	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(SendConfigurationResponseHandler.class);

	private final Vertx vertx;

	/**
	 * Filled by sendConfiguration as list number, then byte index, then data byte. It is only ever
	 * added to, so a second sendConfiguration call would OR into the bytes of the first. handle
	 * merges stored bits into these same ConfigurationData objects.
	 */
	private final Map<Integer, Map<Byte, ConfigurationData>> newConfiguration;

	private final ShareableHMIPAccessPoint accessPoint;

	private final IDevice device;

	private final String callerID;

	private final int requestID;

	private final int channelIndex;

	/**
	 * Logical values by parameter name. The names decide which stored values handle discards, and
	 * the values are split by list number into each transaction.
	 */
	private final Map<String, Object> newParameters;

	public SendConfigurationResponseHandler(Vertx vertx, ShareableHMIPAccessPoint accessPoint, IDevice device, String callerID, int requestID, int channelIndex, Map<String, Object> parameters) {
		this.vertx = vertx;
		this.newConfiguration = new HashMap<Integer, Map<Byte, ConfigurationData>>();
		this.accessPoint =accessPoint;
		this.device = device;
		this.callerID = callerID;
		this.requestID = requestID;
		this.channelIndex = channelIndex;
		this.newParameters = parameters;
	}

	@Override
	public void handle(AsyncResult<Message<JsonObject>> responseMessage) {
		if (responseMessage.failed()) {
			// without the stored configuration the bits of the other parameters are not known
			notifyBackendOnNotExecutedCommand(BackendNotificationType.RESPONSE_NAK);
			return;
		}
		// After the failure check this is null only when the reply body itself is null; then no
		// merge happens and the transaction starts with the new bits alone.
		JsonObject oldConfiguration = responseMessage.succeeded() ? responseMessage.result().body() : null;
		try {
			if (oldConfiguration != null) {
				// Stored values of the parameters being changed are dropped first, because OR can
				// only set bits: a stored 0x03 and a new 0x01 in the same field would otherwise
				// merge back to 0x03. This edits the reply body in place.
				for (String parameterName : this.newParameters.keySet()) {
					oldConfiguration.remove(parameterName);
				}
				Map<Integer, Map<Byte, ConfigurationData>> oldConfigurationData = new HashMap<Integer, Map<Byte,ConfigurationData>>();
				// The remaining stored values go through the same conversion. A stored name
				// missing from the channel description throws, which ends in an UNKNOWN_PARAMETER
				// notification and no transaction.
				getConfigurationDataOfParameters(oldConfiguration.getMap(), oldConfigurationData);
				for (Integer listNumber : this.newConfiguration.keySet()) {
					// List -1 takes no stored bits; startTransaction builds no data-byte
					// transaction for it.
					if (listNumber == -1) {
						continue;
					}
					Map<Byte, ConfigurationData> newListData = this.newConfiguration.get(listNumber);
					Map<Byte, ConfigurationData> oldListData = oldConfigurationData.get(listNumber);
					// Only byte indexes present in both maps change. Stored bytes that no new
					// parameter touches are not added, so each transaction carries only the new
					// parameters' bytes.
					if (oldListData == null) {
						continue;
					}
					for (Byte listIndex : newListData.keySet()) {
						ConfigurationData newData = newListData.get(listIndex);
						ConfigurationData oldData = oldListData.get(listIndex);
						if (oldData != null) {
							// Merge old data in new data if necessary
							newData.setValue((byte) (newData.getValue() | oldData.getValue()));
						}
					}
				}
			}
			startTransaction();
		}
		catch (ParameterNotFoundException e) {
			notifyBackendOnNotExecutedUnknownParameterCommand(e.getParameterName());
		}
		catch (ConversionException e) {
			notifyBackendOnNotExecutedCommand(BackendNotificationType.INVALID_PARAMETER_VALUE);
		}
	}

	public void sendConfiguration() {
		try {
			// Returns true when any parameter has a nonzero bit index or bit length; its bytes may
			// then hold other values, so the stored bytes are needed first.
			boolean needMergeWithOld = getConfigurationDataOfParameters(this.newParameters, this.newConfiguration);
			if (needMergeWithOld) {

				if (logger.isTraceEnabled()) {
					logger.trace("The configuration must be merged with old configuration data");
				}
				PersistenceDeviceChannelCommandDTO commandDTO = new PersistenceDeviceChannelCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION, device.getID(), this.channelIndex);
				// This object is the reply handler, so handle receives the stored configuration or
				// the failure later; no transaction is queued before then.
				vertx.eventBus().send("persistence.hmip", commandDTO.toJson(), this);
			}
			else {
				startTransaction();
			}
		} catch (ParameterNotFoundException e) {
			notifyBackendOnNotExecutedUnknownParameterCommand(e.getParameterName());
		}
		catch (ConversionException e) {
			notifyBackendOnNotExecutedCommand(BackendNotificationType.INVALID_PARAMETER_VALUE);
		}
	}


	private void startTransaction() {
		// Looked up through getChannelList here; parameters this channel does not describe are
		// left out of every list's parameter map below.
		IChannel channel = device.getChannelList().get(this.channelIndex);
		TransactionManager transactionManager = this.accessPoint.getTransactionManager();
		for (Integer listNumber : this.newConfiguration.keySet()) {
			// List -1 gets a transaction only when it is the only list. Mixed with other lists it
			// is skipped, and its values reach only the transactions whose list matches their
			// parameter.
			if (listNumber == -1) {
				if (this.newConfiguration.size() == 1) {
					createUpdateCyclicTimeoutTransaction(transactionManager);
				}
				continue;
			}
			// Only parameters whose channel description gives this list number go into this list's
			// transaction, next to that list's data bytes.
			Map<String, Object> listParameters = new HashMap<String, Object>();
			Map<Byte, ConfigurationData> newListConfiguration = this.newConfiguration.get(listNumber);
			for (String parameterName : this.newParameters.keySet()) {
				ConfigurationParameter configurationParameter = channel.getConfigurationParameter(parameterName);
				if (configurationParameter != null && configurationParameter.getListNumber() == listNumber) {
					listParameters.put(parameterName, this.newParameters.get(parameterName));
				}
			}
			Transaction transaction = TransactionTaskFactory.createDeviceConfigurationTransaction(this.vertx, this.device, this.accessPoint, (byte) this.channelIndex, listNumber, newListConfiguration, listParameters, this.callerID,
					this.requestID);
			// addTransaction returning false sends no start message, so the worker is woken only
			// for transactions the manager accepted.
			if (transactionManager.addTransaction(transaction)) {
				// Start the worker if the transaction was added
				vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(this.accessPoint.getID()).toJson());
			}
		}
	}


	/**
	 * Builds one transaction whose tasks are queued in this order: persist the new values as the
	 * device configuration, update the cyclic timeout, then notify that the pending configuration
	 * changed. Its priority follows the device's listener mode.
	 */
	private void createUpdateCyclicTimeoutTransaction(TransactionManager transactionManager) {
		ArrayList<Object> taskList = new ArrayList<Object>();

		ArrayList<IDevice> devices = new ArrayList<IDevice>();
		devices.add(device);

		PersistenceDeviceChannelValuesCommandDTO commandDTO = new PersistenceDeviceChannelValuesCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION, this.device.getID(), this.channelIndex, this.newParameters);
		taskList.add(new DevicePersistenceCommand(commandDTO.toJson().getMap()));
		taskList.add(new CyclicTimeoutUpdateCommand(vertx, device.getID(), this.channelIndex, this.newParameters));
		taskList.add(new NotifyDeviceConfigurationPendingChangedCommand(vertx, device));
		Transaction transaction = new Transaction(taskList, TransactionPriority.getByListenerMode(this.device.getListenerMode()), this.callerID, this.requestID, devices);
		if (transactionManager.addTransaction(transaction)) {
			// Start the worker if the transaction was added
			vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(this.accessPoint.getID()).toJson());
		}
	}


	/**
	 * Each logical value goes through the parameter's type converter, is shifted to its bit
	 * position, and is ORed byte by byte into the map of its list number, starting at indexByte.
	 * Example: two bytes at indexByte 3 fill keys 3 and 4; a later parameter with 0x02 at byte 4
	 * ORs into an existing 0x10 to give 0x12. Byte keys wrap past 127, so index 130 becomes key
	 * -126.
	 */
	private boolean getConfigurationDataOfParameters(Map<String, Object> parameters, Map<Integer, Map<Byte, ConfigurationData>> configurationDataLists) throws ParameterNotFoundException, ConversionException {
		boolean needMergeWithOld = false;
		for (String parameterName : parameters.keySet()) {
			ConfigurationParameter parameter = getConfigParameter(device, parameterName, this.channelIndex);
			Object parameterValue = parameters.get(parameterName);
			ITypeConverter converter = parameter.getTypeConverter();
			byte[] physicalValue = parameter.shiftLogicalToPhysical(converter.convertLogicalToPhysical(parameterValue));

			int listNumber = parameter.getListNumber();
			int indexByte = parameter.getIndexByte();
			int bitLength = parameter.getLengthBit();
			int indexBit = parameter.getIndexBit();

			// Only parameters whose bit index and bit length are both zero avoid loading the
			// stored data.
			if ((indexBit != 0) || (bitLength != 0)) {
				needMergeWithOld = true;
			}

			Map<Byte, ConfigurationData> configDatas = configurationDataLists.get(listNumber);
			if (configDatas == null) {
				configDatas = new HashMap<Byte, ConfigurationData>();
				configurationDataLists.put(listNumber, configDatas);
			}
			for (int i = 0; i < physicalValue.length; i++) {
				Byte dataIndex = (byte) (indexByte + i);
				if (configDatas.containsKey(dataIndex)) {
					ConfigurationData configData = configDatas.get(dataIndex);
					configData.setValue((byte) (physicalValue[i] | configData.getValue()));
				}
				else {
					configDatas.put(dataIndex, new ConfigurationData(dataIndex, physicalValue[i]));
				}
			}
		}
		return needMergeWithOld;
	}


	/**
	 * Looks the name up in the channel type's configuration description. A missing description and
	 * a missing name both throw ParameterNotFoundException, which callers turn into an
	 * UNKNOWN_PARAMETER notification.
	 */
	private ConfigurationParameter getConfigParameter(IDevice device, String parameterName, int channelIndex) throws ParameterNotFoundException {
		ConfigurationDescription configDescription = device.getChannel(channelIndex).getChannelDescription().getChannelTypeDescription().getConfigurationDescription();
		if (configDescription == null) {
			throw new ParameterNotFoundException(parameterName);
		}
		ConfigurationParameter parameter = configDescription.getParameter(parameterName);
		if (parameter == null) {
			throw new ParameterNotFoundException(parameterName);
		}
		return parameter;
	}


	/**
	 * Publish a backend notification containing the abort reason.
	 *
	 * @param abortReason
	 */
	private void notifyBackendOnNotExecutedCommand(BackendNotificationType abortReason) {
		AccessPointNotificationDTO notification = new AccessPointNotificationDTO(this.accessPoint.getID(), this.callerID, this.requestID, abortReason);
		this.vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
	}

	/**
	 * Publish a backend notification about an unknown parameter.
	 *
	 * @param parameterName
	 */
	private void notifyBackendOnNotExecutedUnknownParameterCommand(String parameterName) {
		DeviceChannelParameterNotificationDTO notification = new DeviceChannelParameterNotificationDTO(
				this.accessPoint.getID(),
				device.getID(),
				channelIndex,
				this.callerID,
				this.requestID,
				BackendNotificationType.UNKNOWN_PARAMETER,
				parameterName);
		this.vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
	}

}
