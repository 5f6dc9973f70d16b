/*
 * Carries only an access point id across the event bus. The id is written and read under the
 * literal key "accesspoint.id" after the parent class's own fields, and a missing key leaves it
 * null.
 */
package de.eq3.cbcs.server.core.vertx.dto;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import io.vertx.core.json.JsonObject;

public class StartWorkerDTO extends AbstractDataTransferObject
{
    private String accessPointId;

    public StartWorkerDTO()
    {
        // serialize constructor
    }

    public StartWorkerDTO(final String accessPointId)
    {
        this.accessPointId = accessPointId;
    }

    public String getAccessPointId()
    {
        return accessPointId;
    }

    public void setAccessPointId(final String accessPointId)
    {
        this.accessPointId = accessPointId;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);

        this.accessPointId = json.getString("accesspoint.id");
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject result = super.toJson();

        result.put("accesspoint.id", this.accessPointId);

        return result;
    }

}
