package de.eq3.cbcs.server.core.vertx.dto.ts;

import io.vertx.core.json.JsonObject;

/**
 * Contract of the commands sent to <code>transaction.subsystem</code>.
 */
public interface ITransactionSubsystemCommandDTO {

	TransactionSubsystemCommandType getCommandType();

	String getAccessPointId();

	String getDeviceId();

	void init(JsonObject json);

	JsonObject toJson();
}
