/*
 * Notification carrying one raw frame of bytes for a device, together with a caller id and a
 * request id. The notification type, access point id and device id are handled by
 * OTAUGenericDeviceDTO. init and toJson let the superclass process its keys first and then read or
 * write caller.id, request.id and frame.data.
 */
package de.eq3.cbcs.server.core.vertx.dto.otau.notification;

import io.vertx.core.json.JsonObject;

public class OTAUGenericDeviceFrameDTO extends OTAUGenericDeviceDTO {

    private String callerId;
    private int requestId;
    /**
     * Held by reference: the constructor, the setter and the getter all hand over the same array,
     * so changing it afterwards changes what toJson sends.
     */
    private byte[] frameData;

    public OTAUGenericDeviceFrameDTO() {
        super();
    }

    public OTAUGenericDeviceFrameDTO(OTAUNotificationType notificationType, String accessPointId, String deviceId, String callerId, int requestId, byte[] frameData) {
        super(notificationType, accessPointId, deviceId);
        this.callerId = callerId;
        this.requestId = requestId;
        this.frameData = frameData;
    }

    public String getCallerId() {
        return callerId;
    }

    public void setCallerId(String callerId) {
        this.callerId = callerId;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public byte[] getFrameData() {
        return frameData;
    }

    public void setFrameData(byte[] frameData) {
        this.frameData = frameData;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        // Unlike OTAUBaseCommandDTO, these reads have no defaults. frame.data is read with
        // getBinary, which matches the byte[] that toJson puts under that key.
        this.callerId = json.getString("caller.id");
        this.requestId = json.getInteger("request.id");
        this.frameData = json.getBinary("frame.data");
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.put("caller.id", this.callerId);
        json.put("request.id", this.requestId);
        json.put("frame.data", this.frameData);
        return json;
    }
}
