package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * Contract of the commands sent to <code>persistence.hmip</code>.
 */
public interface IPersistenceCommandDTO {

    PersistenceCommandType getCommandType();

    void init(JsonObject json);

    JsonObject toJson();
}
