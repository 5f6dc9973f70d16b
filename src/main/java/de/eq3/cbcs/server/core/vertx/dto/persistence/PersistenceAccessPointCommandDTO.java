/*
 * Persistence command aimed at one access point: it adds the access point ID to the command type
 * of the base class. init and toJson call the base first, so the command key and the access point
 * ID key end up in one flat JSON object.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;

import io.vertx.core.json.JsonObject;

public class PersistenceAccessPointCommandDTO extends PersistenceBaseCommandDTO {

    private String accessPointId;

    public PersistenceAccessPointCommandDTO() {
        super();
    }

    public PersistenceAccessPointCommandDTO(PersistenceCommandType commandType, String accessPointId) {
        super(commandType);
        this.accessPointId = accessPointId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        // A JSON object without this key leaves accessPointId null.
        this.accessPointId = json.getString(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.put(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID, this.accessPointId);
        return json;
    }
}
