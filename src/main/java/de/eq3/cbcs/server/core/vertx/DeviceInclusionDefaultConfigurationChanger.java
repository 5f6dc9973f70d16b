/*
 * Reacts to device inclusion notifications on the backend notification address by sending
 * configuration commands that replace default channel settings for certain device types. Each
 * message is first read as a base notification to check its type. Only DEVICE_INCLUDED messages
 * are read again as access point device notifications, and their device list is walked entry by
 * entry. The type ID of each device selects which channels receive DEVICE_CONFIG_SET commands on
 * the backend command address. Device types not listed get no command.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicedescription.channelspecification.configparameter.FilterSelect;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.MiobDinConfig;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.INotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDTO;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;

/**
 * Handler for newly included devices that changes their default configuration.
 *
 */
public class DeviceInclusionDefaultConfigurationChanger extends AbstractVerticle implements Handler<Message<JsonObject>> {

	IEQ3Logger logger = EQ3LoggerFactory.getLogger(DeviceInclusionDefaultConfigurationChanger.class);
	
	@Override
	public void start() throws Exception {
		super.start();
		// This address also carries the rejection notices published by the inclusion accept
		// handler. Those fail the DEVICE_INCLUDED check and are ignored.
		vertx.eventBus().consumer("backend.notification.hmip", this);
	}

	@Override
	public void start(Future<Void> startedResult) throws Exception {
		super.start(startedResult);
	}

	@Override
	public void handle(Message<JsonObject> message) {
		// The body is parsed twice. The base DTO is enough to read the type, and the full devices
		// DTO is built only for included notifications.
		INotificationDTO notificationDTO = new BaseNotificationDTO();
		notificationDTO.init(message.body());
		if (notificationDTO.getNotificationType() == BackendNotificationType.DEVICE_INCLUDED) {
			AccessPointDevicesNotificationDTO devicesNotificationDTO = new AccessPointDevicesNotificationDTO();
			devicesNotificationDTO.init(message.body());
			for (DeviceDTO device : devicesNotificationDTO.getDeviceDTOs()) {
				// The numeric type ID picks the settings. One notification can list several
				// devices, and each of them gets its own commands.
				switch (device.getTypeDTO().getId()) {
				case 0x0106:
				case 0x0111:
				case 0x013C:
				case 0x013D:
				case 0x013E:
				case 0x013F:
					// Configure event delay on channel 2
					HashMap<String, Object> psm2values = new HashMap<String,Object>();
					// Each command uses request ID -1 and caller ID ConfigChanger. It is sent
					// without a reply handler, so a failed command is not retried here.
					psm2values.put("EVENT_DELAY_UNIT", "S");	
					psm2values.put("EVENT_DELAY_VALUE", 3);
					DeviceChannelValuesCommandDTO psm2commandDTO = new DeviceChannelValuesCommandDTO(devicesNotificationDTO.getAccessPointId(),
							device.getDeviceId(), 2, "ConfigChanger", -1, BackendCommandType.DEVICE_CONFIG_SET, psm2values);	
					vertx.eventBus().send("backend.command.hmip", psm2commandDTO.toJson());
					// Configure event delay and averaging on channel 6
					HashMap<String, Object> psm6values = new HashMap<String,Object>();
					psm6values.put("EVENT_DELAY_UNIT", "S");	
					psm6values.put("EVENT_DELAY_VALUE", 3);
					psm6values.put("AVERAGING", 1);
					DeviceChannelValuesCommandDTO psm6commandDTO = new DeviceChannelValuesCommandDTO(devicesNotificationDTO.getAccessPointId(),
							device.getDeviceId(), 6, "ConfigChanger", -1, BackendCommandType.DEVICE_CONFIG_SET, psm6values);	
					vertx.eventBus().send("backend.command.hmip", psm6commandDTO.toJson());
					break;
				case 0x011B:
					// Configure digital inputs on channels 9 and 10 as tactile switch inputs
					HashMap<String, Object> miobvalues = new HashMap<String,Object>();
					// One map object is shared by the channel 9 and channel 10 commands, so both
					// carry the same single setting.
					miobvalues.put("MIOB_DIN_CONFIG", MiobDinConfig.TACTILE_SWITCH_INPUT.name());	
					DeviceChannelValuesCommandDTO miob9commandDTO = new DeviceChannelValuesCommandDTO(devicesNotificationDTO.getAccessPointId(),
							device.getDeviceId(), 9, "ConfigChanger", -1, BackendCommandType.DEVICE_CONFIG_SET, miobvalues);	
					vertx.eventBus().send("backend.command.hmip", miob9commandDTO.toJson());
					DeviceChannelValuesCommandDTO miob10commandDTO = new DeviceChannelValuesCommandDTO(devicesNotificationDTO.getAccessPointId(),
							device.getDeviceId(), 10, "ConfigChanger", -1, BackendCommandType.DEVICE_CONFIG_SET, miobvalues);	
					vertx.eventBus().send("backend.command.hmip", miob10commandDTO.toJson());
					break;	
				case 0x015E:
				case 0x015F:
				case 0x0160:
					// Configure filter mode on channel 2
					HashMap<String, Object> swo2Values = new HashMap<String,Object>();
					// The enum value is passed as its name string, in the same way as the other
					// enum settings in this handler.
					swo2Values.put("FILTER_SELECT", FilterSelect.MAX_VALUE.name());	
					DeviceChannelValuesCommandDTO swo2CommandDTO = new DeviceChannelValuesCommandDTO(devicesNotificationDTO.getAccessPointId(),
							device.getDeviceId(), 2, "ConfigChanger", -1, BackendCommandType.DEVICE_CONFIG_SET, swo2Values);	
					vertx.eventBus().send("backend.command.hmip", swo2CommandDTO.toJson());
					break;	
				default:
					// Unknown types skip to the next device. Here continue has the same effect as
					// break, since nothing follows the switch inside the loop.
					continue;
				}
			}
		}
	}
}
