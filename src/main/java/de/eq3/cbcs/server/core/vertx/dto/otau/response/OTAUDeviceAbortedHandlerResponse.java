/*
 * Extends the handler state report with the ID of the one device the handler dropped. The device
 * ID goes under the shared device ID key, in the same flat JSON object as the handler ID and code.
 */
package de.eq3.cbcs.server.core.vertx.dto.otau.response;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;

import io.vertx.core.json.JsonObject;

/**
 * An update handler dropped one device and goes on with the others.
 */
public class OTAUDeviceAbortedHandlerResponse extends OTAUBaseHandlerResponseDTO {

    private String deviceId;

    public OTAUDeviceAbortedHandlerResponse() {
        super();
    }

    public OTAUDeviceAbortedHandlerResponse(String handlerId, String deviceId) {
        // The code is fixed to DEVICE_ABORTED here, so this constructor cannot build a report with
        // any other code.
        super(handlerId, OTAUHandlerResponseCode.DEVICE_ABORTED);
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        // The code itself comes from super.init, so a JSON object that carries another code still
        // yields that code; only the device ID is added here.
        this.deviceId = json.getString(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.put(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID, this.deviceId);
        return json;
    }
}
