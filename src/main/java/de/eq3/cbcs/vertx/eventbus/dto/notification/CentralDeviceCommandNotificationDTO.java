package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

import java.util.Map;

/**
 * Notification object for a central device command, which carries a command
 * type such as a short or long button press.
 *
 */
public class CentralDeviceCommandNotificationDTO extends DeviceChannelValuesNotificationDTO {

    private CentralDeviceCommandType centralDeviceCommandType;

    /**
     * Public constructor.
     */
    public CentralDeviceCommandNotificationDTO() {
        super();

        this.setCallerId(BackendNotificationType.CENTRAL_DEVICE_COMMAND.name());
        this.setRequestId(-1);
        this.setNotificationType(BackendNotificationType.CENTRAL_DEVICE_COMMAND);

    }

    /**
     * Public constructor.
     *
     * @param accessPointId
     *            the access point id.
     * @param deviceId
     *            the device id.
     * @param channelIndex
     *            the channel index.
     * @param values
     *            the values.
     */
    public CentralDeviceCommandNotificationDTO(final String accessPointId, final String deviceId, final int channelIndex,
            final Map<String, Object> values) {
        super(accessPointId, deviceId, channelIndex, BackendNotificationType.CENTRAL_DEVICE_COMMAND.name(), -1,
                BackendNotificationType.CENTRAL_DEVICE_COMMAND, values);
    }

    /**
     * Gets the central device command type.
     *
     * @return the central device command type.
     */
    public CentralDeviceCommandType getCentralDeviceCommandType() {
        return centralDeviceCommandType;
    }

    /**
     * Sets the central device command type.
     *
     * @param centralDeviceCommandType
     *            the central device command type.
     */
    public void setCentralDeviceCommandType(CentralDeviceCommandType centralDeviceCommandType) {
        this.centralDeviceCommandType = centralDeviceCommandType;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        if (this.centralDeviceCommandType != null) {
            json.put("subsystem.command", this.centralDeviceCommandType.getValue());
        }
        return json;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        this.centralDeviceCommandType = CentralDeviceCommandType
                .getByValue(json.getInteger("subsystem.command", CentralDeviceCommandType.UNKNOWN.getValue()));
    }

    @Override
    public String toString() {
        return "CentralLinkMessageObject [accessPointID=" + this.getAccessPointId() + ", deviceID=" + this.getDeviceId() + ", channelIndex="
                + this.getChannelIndex() + ", centralLinkCommandType=" + this.centralDeviceCommandType + "]";
    }
}
