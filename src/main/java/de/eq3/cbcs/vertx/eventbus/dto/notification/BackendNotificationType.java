/*
 * Lists the backend notification kinds, each tied to the integer code carried under the
 * "notification.type" JSON key. getByValue turns a received code back into a constant, and
 * getNotificationDTO picks the DTO class for a kind and returns a fresh instance of it.
 * BaseNotificationDTO.init uses getByValue, and each DTO's init and toJson then read and write its
 * own keys on top of those of its parent.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

public enum BackendNotificationType {
    /**
     * The fallback for both lookups: getByValue returns it for unmatched codes, and the factory
     * gives it the base DTO. Codes are not contiguous (28 to 39, 55, 64 and 65 have no constant),
     * so those codes also map here.
     */
    UNKNOWN(-1),
    RESPONSE_ACK(0),
    RESPONSE_NAK(1),
    TIMEOUT(2),
    AP_BUSY(3),
    UNKNOWN_ACCESS_POINT(4),
    UNKNOWN_DEVICE(5),
    WRONG_ACCESS_POINT(6),
    UNKNOWN_PARAMETER(7),
    INVALID_PARAMETER_VALUE(8),
    RESPONSE_CONFIG_DATA(9),
    RESPONSE_STATUS_DATA(10),
    INVALID_CHANNEL(11),
    UNREACH(12),
    STACK_BUSY(13),
    DUTY_CYCLE(14),
    SUBSYSTEM_GET_LINKS_FINISHED(15),
    SUBSYSTEM_GET_CONFIG_NOT_SUPPORTED(16),
    TRANSMISSION_PENDING(17),
    INVALID_DEVICE_TYPE(18),
    RESPONSE_DEVICE_LIST(19),
    RESPONSE_ACCESSPOINT_LIST(20),
    RESPONSE_LINK_LIST(21),
    RESPONSE_SERVICE_DATA(22),
    RESPONSE_SERVICE_DATA_FINISHED(23),
    RESPONSE_ROUTING_TABLE(24),
    MISSING_NON_OPTIONAL_PARAMETER(25),
    RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED(26),
    RESPONSE_ACCESSPOINT_EXCHANGE_SUCCESSFULL(27),
    DEVICE_INCLUDED(40),
    DEVICE_EXCLUDED(41),
    RECEIVED_STATUS_DATA(42),
    RECEIVED_CONFIG_DATA(43),
    DEVICE_REINCLUDED(44),
    ACCESS_POINT_DISCONNECTED(45),
    ACCESS_POINT_CONNECTED(46),
    ACCESS_POINT_KEYPRESS(47),
    DEVICE_READY_FOR_UPDATE(48),
    DUTY_CYCLE_EVENT(49),
    DEVICE_INCLUSION_REQUESTED(50),
    CENTRAL_DEVICE_COMMAND(51),
    ACCESS_POINT_FIRMWARE_INFORMATION(52),
    ACCESS_POINT_RESET(53),
    ACCESS_POINT_INCLUSION_MODE_ACTIVE(54),
    ACCESS_POINT_INCLUSION_MODE_INACTIVE(56),
    DEVICE_INCLUSION_REJECTED(57),
    DEVICE_UPDATE_STATE_CHANGED(58),
    DEFAULT_IP_EVENT(59),
    DEVICE_CONFIGURATION_PENDING_CHANGED(60),
    ACCESS_POINT_ERROR(61),
    RECEIVED_ACCESS_POINT_STATUS_DATA(62),
    DEVICE_REMOVED_FROM_ACCESS_POINT(63),
    RECEIVED_STATUS_DATA_TRANSACTION(66);

    private final int value;

    private BackendNotificationType(int value) {
        this.value = value;
    }

    /**
     * Scans the constants in declaration order and returns the one whose code equals value; every
     * code is distinct, so at most one matches. An unmatched code never yields null, only UNKNOWN,
     * and the number itself is lost: a JSON "notification.type" of 55 read by init and written
     * back by toJson comes out as -1.
     */
    public static BackendNotificationType getByValue(int value) {
        for (BackendNotificationType notificationType : BackendNotificationType.values()) {
            if (notificationType.getValue() == value) {
                return notificationType;
            }
        }
        return UNKNOWN;
    }

    public int getValue() {
        return value;
    }

    /**
     * Builds a new object on every call with the no-arg constructor, so its fields stay at
     * defaults until init or the setters fill them; only the CENTRAL_DEVICE_COMMAND object presets
     * caller id, request id -1 and its type. Several kinds share one class, so the notification
     * type field, not the class, tells them apart.
     */
    public INotificationDTO getNotificationDTO() {
        switch (this) {
        case ACCESS_POINT_CONNECTED:
        case ACCESS_POINT_DISCONNECTED:
        case ACCESS_POINT_INCLUSION_MODE_ACTIVE:
        case ACCESS_POINT_INCLUSION_MODE_INACTIVE:
        case ACCESS_POINT_RESET:
            return new AccessPointNotificationDTO();

        case ACCESS_POINT_ERROR:
            return new AccessPointErrorNotificationDTO();

        case ACCESS_POINT_FIRMWARE_INFORMATION:
            return new AccessPointFirmwareInformationNotificationDTO();

        case ACCESS_POINT_KEYPRESS:
            return new AccessPointKeyPressNotificationDTO();

        case CENTRAL_DEVICE_COMMAND:
            return new CentralDeviceCommandNotificationDTO();

        case DEVICE_EXCLUDED:
        case DEVICE_INCLUSION_REJECTED:
        case UNREACH:
            return new DeviceNotificationDTO();

        case DEVICE_INCLUSION_REQUESTED:
            return new DeviceInclusionRequestedNotificationDTO();

        case DEVICE_CONFIGURATION_PENDING_CHANGED:
            return new DeviceConfigurationPendingNotificationDTO();

        case DEVICE_UPDATE_STATE_CHANGED:
            return new DeviceUpdateStateNotificationDTO();

        case DEVICE_INCLUDED:
        case DEVICE_READY_FOR_UPDATE:
        case DEVICE_REINCLUDED:
        case RESPONSE_DEVICE_LIST:
            return new AccessPointDevicesNotificationDTO();

        // Only DUTY_CYCLE_EVENT gets the class that reads "accesspoint.dutycycle"; DUTY_CYCLE (14)
        // falls into the plain access point group further down.
        case DUTY_CYCLE_EVENT:
            return new AccessPointDutyCycleNotificationDTO();
            
        case RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED:
        case RESPONSE_ACCESSPOINT_EXCHANGE_SUCCESSFULL:
            return new AccessPointExchangeNotificationDTO();
            
        case RECEIVED_STATUS_DATA_TRANSACTION:
            return new DeviceChannelsValuesNotificationDTO();

        case RECEIVED_CONFIG_DATA:
        case RECEIVED_STATUS_DATA:
        case RESPONSE_STATUS_DATA:
        case RESPONSE_CONFIG_DATA:
        case RECEIVED_ACCESS_POINT_STATUS_DATA:
            return new DeviceChannelValuesNotificationDTO();

        case RESPONSE_SERVICE_DATA:
        case RESPONSE_SERVICE_DATA_FINISHED:
        case RESPONSE_ROUTING_TABLE:
            return new DeviceValuesNotificationDTO();

        case RESPONSE_ACCESSPOINT_LIST:
            return new AccessPointListNotificationDTO();

        case DEFAULT_IP_EVENT:
            return new AccessPointDefaultIpNotificationDTO();

        case RESPONSE_LINK_LIST:
            return new DeviceChannelLinksNotificationDTO();

        case UNKNOWN_PARAMETER:
        case MISSING_NON_OPTIONAL_PARAMETER:
            return new DeviceChannelParameterNotificationDTO();

        case AP_BUSY:
        case DUTY_CYCLE:
        case INVALID_CHANNEL:
        case INVALID_DEVICE_TYPE:
        case INVALID_PARAMETER_VALUE:
        case RESPONSE_ACK:
        case RESPONSE_NAK:
        case STACK_BUSY:
        case SUBSYSTEM_GET_CONFIG_NOT_SUPPORTED:
        case SUBSYSTEM_GET_LINKS_FINISHED:
        case TIMEOUT:
        case TRANSMISSION_PENDING:
        case UNKNOWN_ACCESS_POINT:
        case UNKNOWN_DEVICE:
        case WRONG_ACCESS_POINT:
            return new AccessPointNotificationDTO();

        // Reached for these two kinds and for any constant without its own case, so a newly added
        // constant gets only caller id, request id and type unless a case is added above.
        case DEVICE_REMOVED_FROM_ACCESS_POINT:
        case UNKNOWN:
        default:
            return new BaseNotificationDTO();
        }
    }
}
