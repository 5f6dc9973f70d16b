package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.HMIPAccessPoint;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderCommandType;
import de.eq3.cbcs.server.core.vertx.dto.fwloader.FirmwareLoaderDeviceTypeCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointListNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.objects.AccessPointDTO;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;

/**
 * Subcommand handler for "common" subcommands.
 */
public class CommonSubcommandHandler extends AbstractSubcommandHandler {
	
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(CommonSubcommandHandler.class);
	
	/**
	 * Constructor.
	 * 
	 * @param vertx A Vertx instance.
	 */
	public CommonSubcommandHandler(final Vertx vertx) {
		super(vertx);
	}
	
	/**
	 * Handles the "firmware update command: load all" command.
	 * 
	 * @param callerID The Caller ID of the message (unused).
	 * @param requestID The request ID of the message (unused).
	 */
	public void handleFirmwareUpdateLoadAll(final String callerID, final int requestID) {
		final FirmwareLoaderBaseCommandDTO command = new FirmwareLoaderBaseCommandDTO(FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_ALL);
		this.vertx.eventBus().publish("firmware.update.loader.command", command.toJson());
	}
	
	/**
	 * Handles the "firmware update command: load firmware file for your device type id" command.
	 * 
	 * @param callerID The caller ID of the message (unused).
	 * @param requestID The request ID of the message (unused).
	 * @param deviceTypeId The device type ID
	 */
	public void handleFirmwareUpdateLoadType(final String callerID, final int requestID, final int deviceTypeId) {
		final LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devicetypes");
		
		logger.debug("Loading firmware file for device type " + deviceTypeId + " ...");
		
		for(final DeviceTypeMapKey deviceTypeMapKey : deviceTypesMap.keySet()) {
			for(final DeviceType deviceType : deviceTypesMap.get(deviceTypeMapKey).getDeviceTypeList()) {
				if(deviceType.getId() == deviceTypeId) {
					final FirmwareLoaderDeviceTypeCommandDTO command = new FirmwareLoaderDeviceTypeCommandDTO(FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_TYPE, deviceTypeMapKey);		
					this.vertx.eventBus().publish("firmware.update.loader.command", command.toJson());
					return; // stop since we have found the device type id that we looking for
				}
			}
		}
	}
	
	/**
	 * Handles the "firmware update command: load firmware file for your device type ids" command.
	 * 
	 * @param callerID The caller ID of the message (unused).
	 * @param requestID The request ID of the message (unused).
	 * @param deviceDescriptionId The device description id
	 */
	public void handleFirmwareUpdateLoadTypes(final String callerID, final int requestID, final String deviceDescriptionId) {
		final LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devicetypes");
		
		logger.debug("Loading firmware files for all device types with description ID '" + deviceDescriptionId+"'...");
		
		for(final DeviceTypeMapKey deviceTypeMapKey : deviceTypesMap.keySet()) {
			for(final DeviceType deviceType : deviceTypesMap.get(deviceTypeMapKey).getDeviceTypeList()) {
				if((deviceType.getDeviceDescription() instanceof HMIPDeviceDescription && ((HMIPDeviceDescription)deviceType.getDeviceDescription()).getId().equals(deviceDescriptionId))) {
					logger.debug("Loading firmware file for DeviceTypeMapKey with deviceTypeID='"+deviceTypeMapKey.getDeviceTypeID()+"' and manufacturerCode='"+deviceTypeMapKey.getManufacturerCode()+"'...");
					final FirmwareLoaderDeviceTypeCommandDTO command = new FirmwareLoaderDeviceTypeCommandDTO(FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_TYPE, deviceTypeMapKey);
					this.vertx.eventBus().publish("firmware.update.loader.command", command.toJson());
				}
			}
		}
	}
	
	/**
	 * Handles the "get access point list" command.
	 * 
	 * @param callerID The caller ID of the message.
	 * @param requestID The request ID of the message.
	 */
	public void handleGetAccessPointList(final String callerID, final int requestID) {
		final LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = this.getAccessPoints();
		final ArrayList<AccessPointDTO> accessPoints = new ArrayList<>();
		for (final HMIPAccessPoint accessPoint : accessPointMap.values()) {
			accessPoints.add(new AccessPointDTO(accessPoint.getID(), accessPoint.getInclusionMode().name()));
		}
		final AccessPointListNotificationDTO notification = new AccessPointListNotificationDTO(callerID, requestID, BackendNotificationType.RESPONSE_ACCESSPOINT_LIST, accessPoints);
		this.sendBackendResponseObject(notification.toJson());	
	}
	
}
