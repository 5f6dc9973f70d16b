package de.eq3.cbcs.server.core.vertx.dto.otau.notification;

/**
 * The device is reachable and waits for the activation of its new firmware
 * (DO_UPDATE_PENDING).
 */
public class OTAUTransactionPendingDoUpdateDeviceEventDTO extends OTAUGenericDeviceDTO {

    public OTAUTransactionPendingDoUpdateDeviceEventDTO(String accessPointId, String deviceId) {
        super(OTAUNotificationType.FIRMWARE_UPDATE_TRANSACTION_PENDING_DO_UPDATE_DEVICE_EVENT, accessPointId, deviceId);
    }
}
