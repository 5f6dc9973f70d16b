package de.eq3.cbcs.server.core.vertx.dto.otau.notification;

/**
 * OTAU status frame a device sent without being asked.
 */
public class OTAUOTAUFrameEventDTO extends OTAUGenericDeviceFrameDTO {

    public OTAUOTAUFrameEventDTO(String accessPointId, String deviceId, String callerId, int requestId, byte[] frameData) {
        super(OTAUNotificationType.FIRMWARE_UPDATE_OTAU_FRAME_EVENT, accessPointId, deviceId, callerId, requestId, frameData);
    }
}
