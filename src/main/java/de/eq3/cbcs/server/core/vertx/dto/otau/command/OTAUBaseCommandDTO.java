/*
 * Base for OTAU commands sent as JSON; besides the command type it carries a caller id and a
 * request id. init reads caller.id, request.id and firmwareupdate.command, and toJson writes the
 * same three keys on top of what the superclass puts in. Subclasses call super first and then add
 * their own fields.
 */
package de.eq3.cbcs.server.core.vertx.dto.otau.command;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import io.vertx.core.json.JsonObject;

public class OTAUBaseCommandDTO extends AbstractDataTransferObject {

    private String callerId;
    private int requestId;
    private OTAUCommandType commandType;

    public OTAUBaseCommandDTO() {
        super();
    }

    public OTAUBaseCommandDTO(String callerId, int requestId, OTAUCommandType commandType) {
        super();
        this.callerId = callerId;
        this.requestId = requestId;
        this.commandType = commandType;
    }

    public OTAUCommandType getCommandType() {
        return commandType;
    }

    public void setCommandType(OTAUCommandType commandType) {
        this.commandType = commandType;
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

    @Override
    public void init(JsonObject json) {
        super.init(json);
        // Missing ids become "notset" and -1. The command string maps to UNKNOWN when it is absent
        // or is not an exact constant name.
        this.callerId = json.getString("caller.id", "notset");
        this.requestId = json.getInteger("request.id", -1);
        this.commandType = OTAUCommandType.getByValue(json.getString("firmwareupdate.command"));
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.put("caller.id", this.callerId);
        json.put("request.id", this.requestId);
        json.put("firmwareupdate.command", this.commandType.toString());
        return json;
    }
}
