/*
 * Root of the persistence commands: it holds the command type, which tells the persistence what to
 * do, and maps it to and from JSON. Subclasses add their own target fields and call super in both
 * init and toJson, so every command carries its type.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import io.vertx.core.json.JsonObject;

public class PersistenceBaseCommandDTO extends AbstractDataTransferObject implements IPersistenceCommandDTO {

    private PersistenceCommandType commandType;

    public PersistenceBaseCommandDTO() {
        super();
    }

    public PersistenceBaseCommandDTO(PersistenceCommandType commandType) {
        super();
        this.commandType = commandType;
    }

    @Override
    public PersistenceCommandType getCommandType() {
        return commandType;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        // getByValue converts the transmitted value back into the enum, the counterpart of
        // getValue in toJson.
        this.commandType = PersistenceCommandType.getByValue(json.getString(EventBusObjectIdentifier.JSON_ELEMENT_PERSISTENCE_COMMAND));
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        // getValue(), not name(), is written, so this key must be read back with getByValue, as
        // init does; commandType must be set before this call.
        json.put(EventBusObjectIdentifier.JSON_ELEMENT_PERSISTENCE_COMMAND, this.commandType.getValue());
        return json;
    }
}
