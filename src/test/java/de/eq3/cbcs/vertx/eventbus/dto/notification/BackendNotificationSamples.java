/*
 * Supplies one populated instance of each notification DTO class for the log writer test, which
 * merges their JSON into one message. The samples share the identifiers AP and DEV, and the number
 * 7 in the same constructor position, so fields that overlap after merging agree. One type and one
 * description feed both the device and the inclusion-requested sample; the central command and the
 * channel values are built step by step because they are filled through setters and put calls.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.eq3.cbcs.vertx.eventbus.dto.objects.AccessPointDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDescDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceTypeDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.LinkPartnerDTO;

public final class BackendNotificationSamples {

	/**
	 * Identifiers shared by all samples; the log writer test looks for DEV inside the device-list
	 * line.
	 */
	public static final String AP = "3014F711A0000000000ABCDE";
	public static final String DEV = "3014F711A000001234567890";

	/** One notification of each DTO class, built as the server builds it. */
	public static List<INotificationDTO> samples() {
		// Holds a double, a Boolean, a byte and a String, and is shared by the device-values and
		// channel-values samples.
		Map<String, Object> values = new HashMap<>();
		values.put("LEVEL", 0.75);
		values.put("LOW_BAT", Boolean.FALSE);
		values.put("RSSI_PEER", (byte) -64);
		values.put("ADAPTER_IDENTIFY", "DualCoPro_App");
		DeviceTypeDTO type = new DeviceTypeDTO("HmIP-SWDO", 0x0106, 0x0001, true, "SWDO");
		DeviceDescDTO desc = new DeviceDescDTO("HmIP-SWDO", "SWDO", "window contact", 3);
		// The device combines type and desc with two version numbers and two state names, which
		// the log writer test expects to read back as INCLUDED UP_TO_DATE.
		DeviceDTO device = new DeviceDTO(DEV, type, desc, 0x010203, 0x010208, "INCLUDED", "UP_TO_DATE");

		CentralDeviceCommandNotificationDTO central = new CentralDeviceCommandNotificationDTO();
		central.setAccessPointId(AP);
		central.setDeviceId(DEV);
		central.setChannelIndex((byte) 2);
		// This sample sets a command type, unlike the bare DTO of the second log writer test,
		// whose command type stays unset.
		central.setCentralDeviceCommandType(CentralDeviceCommandType.LEVEL_COMMAND_LONG_PRESS);
		central.putDeviceParameter("LEVEL", 200);

		// The channels sample gets channel 0 passed as an int and channel 1 passed as a byte.
		DeviceChannelsValuesNotificationDTO channels = new DeviceChannelsValuesNotificationDTO(AP, DEV, "event", 7,
				BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION);
		channels.putDeviceParameter(0, "UNREACH", Boolean.FALSE);
		channels.putDeviceParameter((byte) 1, "STATE", 2);

		// Arrays.asList returns a fixed-size list; the order of the samples matters only for keys
		// that several samples' JSON share when the test merges them.
		return Arrays.asList(
				new AccessPointNotificationDTO(AP, "backend", 7, BackendNotificationType.RESPONSE_ACK),
				new AccessPointErrorNotificationDTO(AP, "event", 7, BackendNotificationType.ACCESS_POINT_ERROR, "RADIO_MODULE"),
				new AccessPointDefaultIpNotificationDTO(AP, "event", 7, BackendNotificationType.DEFAULT_IP_EVENT, 0x123456),
				new AccessPointDutyCycleNotificationDTO(AP, "event", 7, BackendNotificationType.DUTY_CYCLE_EVENT, 12.5f),
				new AccessPointKeyPressNotificationDTO(AP, "event", 7, BackendNotificationType.ACCESS_POINT_KEYPRESS, (byte) 2),
				new AccessPointFirmwareInformationNotificationDTO(AP, "event", 7,
						BackendNotificationType.ACCESS_POINT_FIRMWARE_INFORMATION, true, "2.4.1"),
				new AccessPointExchangeNotificationDTO(AP, "backend", 7,
						BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_SUCCESSFULL, "3014F711A0000000000FFFFF"),
				new AccessPointDevicesNotificationDTO(AP, "event", 7, BackendNotificationType.DEVICE_INCLUDED, device),
				new AccessPointListNotificationDTO("backend", 7, BackendNotificationType.RESPONSE_ACCESSPOINT_LIST,
						Arrays.asList(new AccessPointDTO(AP, "MODE_OFF"), new AccessPointDTO("3014F711A0000000000FFFFF", "MODE_LIST"))),
				new DeviceNotificationDTO(AP, DEV, "event", 7, BackendNotificationType.UNREACH),
				new DeviceUpdateStateNotificationDTO(AP, DEV, "event", 7, BackendNotificationType.DEVICE_UPDATE_STATE_CHANGED,
						"READY_FOR_UPDATE"),
				new DeviceConfigurationPendingNotificationDTO(AP, DEV, "event", 7,
						BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED, true),
				new DeviceInclusionRequestedNotificationDTO(AP, DEV, "event", 7, BackendNotificationType.DEVICE_INCLUSION_REQUESTED,
						type, desc),
				new DeviceValuesNotificationDTO(AP, DEV, "backend", 7, BackendNotificationType.RESPONSE_SERVICE_DATA, values),
				new DeviceChannelValuesNotificationDTO(AP, DEV, 1, "event", 7, BackendNotificationType.RECEIVED_STATUS_DATA, values),
				central,
				channels,
				new DeviceChannelLinksNotificationDTO(AP, DEV, 1, "backend", 7, BackendNotificationType.RESPONSE_LINK_LIST,
						Arrays.asList(new LinkPartnerDTO("3014F711A000009876543210", 4), new LinkPartnerDTO("CENTRAL_DEVICE", 1))),
				new DeviceChannelParameterNotificationDTO(AP, DEV, 1, "backend", 7, BackendNotificationType.UNKNOWN_PARAMETER,
						"EVENT_DELAY_VALUE"));
	}
}
