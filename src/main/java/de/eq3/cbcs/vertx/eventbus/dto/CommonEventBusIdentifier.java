package de.eq3.cbcs.vertx.eventbus.dto;

/**
 * Dictionary interface containing the identifier used through all parts of the
 * event bus framework.
 *
 *
 */
public interface CommonEventBusIdentifier {

	/**
	 * @internal
	 *
	 * Identifier for access point list json element
	 */
	String JSON_ELEMENT_ACCESS_POINT_LIST = "list.accesspoint";
	/**
	 * @internal
	 *
	 * Identifier for device list json element
	 */
	String JSON_ELEMENT_DEVICE_LIST = "list.device";
	/**
	 * @internal
	 *
	 * Identifier for link list json element
	 */
	String JSON_ELEMENT_LINK_LIST = "list.link";

	/**
	 * @internal
	 *
	 * Identifier for access point id json element
	 */
	String JSON_ELEMENT_ACCESS_POINT_ID = "accesspoint.id";
	/**
	 * @internal
	 *
	 * Identifier for access point exchange id json element
	 */
	String JSON_ELEMENT_ACCESS_POINT_EXCHANGE_ID = "accesspoint.exchange.id";
	/**
	 * @internal
	 *
	 * Identifier for access point inclusion mode json element
	 */
	String JSON_ELEMENT_ACCESS_POINT_INCLUSIONMODE = "accesspoint.inclusionmode";
	/**
	 * @internal
	 *
	 * Identifier for access point keypress type json element
	 */
	String JSON_ELEMENT_ACCESS_POINT_KEYPRESS_TYPE = "accesspoint.keypresstype";
	/**
	 * @internal
	 *
	 * Identifier for access point duty cycle value json element
	 */
	String JSON_ELEMENT_ACCESS_POINT_DUTY_CYCLE_VALUE = "accesspoint.dutycycle";
	/**
	 * @internal
	 *
	 * Identifier for access point default ip json element
	 */
	String JSON_ELEMENT_ACCESS_POINT_DEFAULT_IP = "accesspoint.defaultip";
	/**
	 * @internal
	 *
	 * Identifier for access point update available json element
	 */
	String JSON_ELEMENT_ACCESS_POINT_UPDATE_AVAILABLE = "accesspoint.update.available";
	/**
	 * @internal
	 *
	 * Identifier for access point pack version json element
	 */
	String JSON_ELEMENT_ACCESS_POINT_PACK_VERSION = "accesspoint.pack.version";
	/**
	 * @internal
	 *
	 * Identifier for access point error type json element
	 */
	String JSON_ELEMENT_ACCESS_POINT_ERROR_TYPE = "accesspoint.error.type";

	/**
	 * @internal
	 *
	 * Identifier for exclusion send request json element
	 */
	String JSON_ELEMENT_EXCLUSION_SEND_REQUEST = "exclusion.sendRequest";

	/**
	 * @internal
	 *
	 * Identifier for device id json element
	 */
	String JSON_ELEMENT_DEVICE_ID = "device.id";
	/**
	 * @internal
	 *
	 * Identifier for device type json element
	 */
	String JSON_ELEMENT_DEVICE_TYPE = "device.type";
	/**
	 * @internal
	 *
	 * Identifier for device description json element
	 */
	String JSON_ELEMENT_DEVICE_DESCR = "device.descr";
	/**
	 * @internal
	 *
	 * Identifier for device type id json element
	 */
	String JSON_ELEMENT_DEVICE_TYPE_ID = "device.type.id";
	/**
	 * @internal
	 *
	 * Identifier for device description id json element
	 */
	String JSON_ELEMENT_DEVICE_DESCRIPTION_ID = "device.descr.id";
	/**
	 * @internal
	 *
	 * Identifier for device firmware version json element
	 */
	String JSON_ELEMENT_DEVICE_VERSION = "device.version";
	/**
	 * @internal
	 *
	 * Identifier for device available firmware version json element
	 */
	String JSON_ELEMENT_DEVICE_AVAILABLE_VERSION = "device.availableversion";
	/**
	 * @internal
	 *
	 * Identifier for device inclusion state json element
	 */
	String JSON_ELEMENT_DEVICE_INCLUSIONSTATE = "device.inclusionstate";
	/**
	 * @internal
	 *
	 * Identifier for device update state json element
	 */
	String JSON_ELEMENT_DEVICE_UPDATESTATE = "device.updatestate";
	/**
	 * @internal
	 *
	 * Identifier for device channel json element
	 */
	String JSON_ELEMENT_DEVICE_CHANNEL_INDEX = "device.channel";

	/**
	 * @internal
	 *
	 * Identifier for device id II json element
	 */
	String JSON_ELEMENT_DEVICE_II_ID = "device2.id";
	/**
	 * @internal
	 *
	 * Identifier for device channel II json element
	 */
	String JSON_ELEMENT_DEVICE_II_CHANNEL_INDEX = "device2.channel";

	/**
	 * @internal
	 *
	 * Identifier for Home Control Access Point command json element
	 */
	String JSON_ELEMENT_HMIP_COMMAND = "command";
	/**
	 * @internal
	 *
	 * Identifier for Home Control Access Point request ID json element
	 */
	String JSON_ELEMENT_HMIP_REQUEST_ID = "request.id";
	/**
	 * @internal
	 *
	 * Identifier for Home Control Access Point caller ID json element
	 */
	String JSON_ELEMENT_HMIP_CALLER_ID = "caller.id";
	/**
	 * @internal
	 *
	 * Identifier for Home Control Access Point notification type json element
	 */
	String JSON_ELEMENT_HMIP_NOTIFICATION_TYPE = "notification.type";
	/**
	 * @internal
	 *
	 * Identifier for Home Control Access Point device channel parameter json
	 * element
	 */
	String JSON_ELEMENT_HMIP_DEVICE_CHANNEL_VALUES = "device.parameters.channel.values";
	/**
	 * @internal
	 *
	 * Identifier for Home Control Access Point device parameter json element
	 */
	String JSON_ELEMENT_HMIP_DEVICE_VALUES = "device.parameters.values";
	/**
	 * @internal
	 *
	 * Identifier for Home Control Access Point device parameter name json
	 * element
	 */
	String JSON_ELEMENT_HMIP_PARAMETER_NAME = "device.parameter.name";
	/**
	 * @internal
	 *
	 * Identifier for Home Control Access Point device parameter value json
	 * element
	 */
	String JSON_ELEMENT_HMIP_PARAMETER_VALUE = "device.parameter.value";

	/**
	 * @internal
	 *
	 * key for joining device json element
	 */
	String JSON_ELEMENT_INCLUSION_JD_KEY = "inclusion.joining.device.key";

	/**
	 * @internal
	 *
	 * key for exchanging key json element
	 */
	String JSON_ELEMENT_INCLUSION_KEY_EXCHANGE = "inclusion.joining.key.exchange";

	/**
	 * @internal
	 *
	 * Identifier for the subsystem command server request
	 */
	String JSON_ELEMENT_SUBSYSTEM_COMMAND = "subsystem.command";

	/**
	 * @internal
	 *
	 * Identifier for a deviant address given by a client for processing
	 */
	String JSON_ELEMENT_HMIP_DEVIANT_ADDRESS = "deviant.address";

	/**
	 * Adress of the Queue used for BackendCommands to the HCAP
	 */
	String QUEUE_BACKEND_COMMAND_HMIP = "backend.command.hmip";

	/**
	 * Address of the Queue used for BackendNotifications coming from the HCAP
	 */
	String QUEUE_BACKEND_NOTIFICATION_HMIP = "backend.notification.hmip";

	/**
	 * Adress of the Queue used for commands vertI to send its central device
	 * subsystems to vertO
	 */
	String QUEUE_CENTRAL_DEVICE_COMMAND_SUBSYSTEMS = "central.device.command.subsystems";

}
