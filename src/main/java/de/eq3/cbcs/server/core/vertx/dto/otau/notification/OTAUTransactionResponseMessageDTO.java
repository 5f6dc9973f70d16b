package de.eq3.cbcs.server.core.vertx.dto.otau.notification;

/**
 * OTAU frame that answers a transaction of an update handler.
 */
public class OTAUTransactionResponseMessageDTO extends OTAUGenericDeviceFrameDTO {

    public OTAUTransactionResponseMessageDTO(String accessPointId, String deviceId, String callerId, int requestId, byte[] frameData) {
        super(OTAUNotificationType.FIRMWARE_UPDATE_TRANSACTION_COMMAND_RESPONSE, accessPointId, deviceId, callerId, requestId, frameData);
    }
}
