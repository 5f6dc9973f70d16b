/*
 * Holds the fields every command carries: the caller id, the request id and the command type, read
 * from and written to JSON under "caller.id", "request.id" and "command". Subclasses call
 * super.init and super.toJson first and then add their own keys, so each level of the hierarchy
 * handles only its own fields.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import io.vertx.core.json.JsonObject;

public class BaseCommandDTO extends AbstractDataTransferObject implements ICommandDTO {
	
	private String callerId;
	private int requestId;
	private BackendCommandType commandType;
	
	public BaseCommandDTO() {
		super();
	}
	
	public BaseCommandDTO(String callerId, int requestId, BackendCommandType commandType) {
		super();
		this.callerId = callerId;
		this.requestId = requestId;
		this.commandType = commandType;
	}

	@Override
	public String getCallerId() {
		return callerId;
	}
	
	@Override
	public void setCallerId(String callerId) {
		this.callerId = callerId;
	}
	
	@Override
	public int getRequestId() {
		return requestId;
	}
	
	@Override
	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}
	
	@Override
	public BackendCommandType getCommandType() {
		return commandType;
	}
	@Override
	public void setCommandType(BackendCommandType commandType) {
		this.commandType = commandType;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// Absent keys give "notset" and -1, and a missing or unlisted command key becomes UNKNOWN
		// rather than null.
		this.callerId = json.getString("caller.id", "notset");
		this.requestId = json.getInteger("request.id", -1);
		this.commandType = BackendCommandType.getByValue(json.getString("command"));
	}
	
	@Override
	public JsonObject toJson() {
		JsonObject json = super.toJson();
		json.put("caller.id", this.callerId);
		json.put("request.id", this.requestId);
		// commandType must be set by init, the full constructor or setCommandType before this
		// runs, since getValue is called on it.
		json.put("command", this.commandType.getValue());
		return json;
	}

}
