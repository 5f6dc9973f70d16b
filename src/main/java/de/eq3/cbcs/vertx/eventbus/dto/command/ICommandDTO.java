/*
 * Contract of a backend command: caller id, request id and command type, each with a getter and
 * setter, plus conversion from received JSON and to JSON to send.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import io.vertx.core.json.JsonObject;

/**
 * Contract of the backend commands sent to <code>backend.command.hmip</code>.
 */
public interface ICommandDTO {

	String getCallerId();

	void setCallerId(String callerId);

	int getRequestId();

	void setRequestId(int requestId);

	BackendCommandType getCommandType();

	void setCommandType(BackendCommandType commandType);

	void init(JsonObject json);

	JsonObject toJson();
}
