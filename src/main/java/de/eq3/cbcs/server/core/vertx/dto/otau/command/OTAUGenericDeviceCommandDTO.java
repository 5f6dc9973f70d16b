/*
 * OTAU command that addresses one device by an access point id and a device id. Both are plain
 * strings added to the caller, request and command fields of OTAUBaseCommandDTO. init and toJson
 * handle the base keys first and then accesspoint.id and device.id.
 */
package de.eq3.cbcs.server.core.vertx.dto.otau.command;

import io.vertx.core.json.JsonObject;

public class OTAUGenericDeviceCommandDTO extends OTAUBaseCommandDTO {

    private String accessPointId;
    private String deviceId;

    public OTAUGenericDeviceCommandDTO() {
        super();
    }

    public OTAUGenericDeviceCommandDTO(String callerId, int requestId, OTAUCommandType commandType, String accessPointId, String deviceId) {
        super(callerId, requestId, commandType);
        this.accessPointId = accessPointId;
        this.deviceId = deviceId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        // Unlike the base ids, these two have no default: an absent key leaves the field null.
        this.accessPointId = json.getString("accesspoint.id");
        this.deviceId = json.getString("device.id");
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.put("accesspoint.id", this.accessPointId);
        json.put("device.id", this.deviceId);
        return json;
    }
}
