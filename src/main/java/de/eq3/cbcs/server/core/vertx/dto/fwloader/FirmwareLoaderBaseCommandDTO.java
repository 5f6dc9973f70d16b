/*
 * Carries a firmware-loader command as a JSON message. init reads the command from the key
 * firmwareupdate.command into a FirmwareLoaderCommandType, and toJson writes it back under the
 * same key after the superclass has filled in its own fields. Subclasses extend both methods by
 * calling super first and then adding their own keys.
 */
package de.eq3.cbcs.server.core.vertx.dto.fwloader;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import io.vertx.core.json.JsonObject;

public class FirmwareLoaderBaseCommandDTO extends AbstractDataTransferObject {

    private FirmwareLoaderCommandType commandType;

    public FirmwareLoaderBaseCommandDTO() {
        super();
    }

    public FirmwareLoaderBaseCommandDTO(FirmwareLoaderCommandType commandType) {
        super();
        this.commandType = commandType;
    }

    public FirmwareLoaderCommandType getCommandType() {
        return commandType;
    }

    public void setCommandType(FirmwareLoaderCommandType commandType) {
        this.commandType = commandType;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        // A missing or unmatched string becomes UNKNOWN rather than null, because getByValue falls
        // back to it.
        this.commandType = FirmwareLoaderCommandType.getByValue(json.getString("firmwareupdate.command"));
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.put("firmwareupdate.command", this.commandType.toString());
        return json;
    }
}
