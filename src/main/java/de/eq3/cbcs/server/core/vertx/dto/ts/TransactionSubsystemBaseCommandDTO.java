/*
 * Base command for the transaction subsystem, naming an access point, a device and a command type.
 * toJson writes all three into one flat object beside the base DTO's keys, and init reads them
 * back under the same keys. Subclasses call super in both methods and add their own keys to that
 * object.
 */
package de.eq3.cbcs.server.core.vertx.dto.ts;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import io.vertx.core.json.JsonObject;

/**
 * Command to the transaction subsystem about one device of an access point
 */
public class TransactionSubsystemBaseCommandDTO extends AbstractDataTransferObject implements ITransactionSubsystemCommandDTO {

	private String accessPointId;

	private String deviceId;

	private TransactionSubsystemCommandType commandType;

	/**
	 * Leaves every field null; it is meant to be followed by init.
	 */
	public TransactionSubsystemBaseCommandDTO() {}

	public TransactionSubsystemBaseCommandDTO(String accessPointId, String deviceId, TransactionSubsystemCommandType commandType) {
		this.accessPointId = accessPointId;
		this.deviceId = deviceId;
		this.commandType = commandType;
	}

	@Override
	public TransactionSubsystemCommandType getCommandType() {
		return commandType;
	}

	@Override
	public String getAccessPointId() {
		return accessPointId;
	}

	@Override
	public String getDeviceId() {
		return deviceId;
	}

	@Override
	public void init(JsonObject jsonObject) {
		super.init(jsonObject);

		// Keys missing from the JSON object give null IDs.
		this.accessPointId = jsonObject.getString(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID);
		this.deviceId = jsonObject.getString(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID);
		// getByValue maps the transmitted value back to the enum that getValue produced in toJson.
		this.commandType = TransactionSubsystemCommandType.getByValue(jsonObject.getString(EventBusObjectIdentifier.JSON_ELEMENT_SUBSYSTEM_COMMAND));
	}

	@Override
	public JsonObject toJson() {
		JsonObject jsonObject = super.toJson();

		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID, this.accessPointId);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID, this.deviceId);
		// commandType must be set before this call, since its getValue() is what goes on the wire.
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_SUBSYSTEM_COMMAND, this.commandType.getValue());

		return jsonObject;
	}
}
