package de.eq3.cbcs.server.core.vertx.dto.otau.notification;

/**
 * The device is reachable and has a firmware update pending.
 */
public class OTAUTransactionPendingUpdateDeviceEventDTO extends OTAUGenericDeviceDTO {

    public OTAUTransactionPendingUpdateDeviceEventDTO(String accessPointId, String deviceId) {
        super(OTAUNotificationType.FIRMWARE_UPDATE_TRANSACTION_PENDING_UPDATE_DEVICE_EVENT, accessPointId, deviceId);
    }
}
