/*
 * Persistence command aimed at one device: it adds the device ID to the command type of the base
 * class, and both go into the same flat JSON object.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;

import io.vertx.core.json.JsonObject;

public class PersistenceDeviceCommandDTO extends PersistenceBaseCommandDTO {

    private String deviceId;

    public PersistenceDeviceCommandDTO() {
        super();
    }

    public PersistenceDeviceCommandDTO(PersistenceCommandType commandType, String deviceId) {
        super(commandType);
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        // A JSON object without this key leaves deviceId null.
        this.deviceId = json.getString(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.put(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID, this.deviceId);
        return json;
    }
}
