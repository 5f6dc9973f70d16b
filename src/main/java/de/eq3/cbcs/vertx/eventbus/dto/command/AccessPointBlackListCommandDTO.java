/*
 * Adds a blacklist reason to an access point command. init and toJson each run the superclass
 * chain first and then handle the reason under its own key, so the reason sits in the same JSON
 * object as the access point and command fields.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import io.vertx.core.json.JsonObject;

/**
 * Backend command that puts an access point on the blacklist
 * (ACCESSPOINT_BLACKLIST_ADD).
 */
public class AccessPointBlackListCommandDTO extends AccessPointCommandDTO {

	private static final String JSON_ELEMENT_REASON = "accesspoint.blacklist.reason";

	private String reasonParameter;

	public AccessPointBlackListCommandDTO() {}

	public AccessPointBlackListCommandDTO(String accessPointId, String callerId, int requestId, BackendCommandType commandType, String reasonParameter) {
		super(accessPointId, callerId, requestId, commandType);
		this.reasonParameter = reasonParameter;
	}

	public String getReasonParameter() {
		return reasonParameter;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// A missing key leaves the reason null.
		this.reasonParameter = json.getString(JSON_ELEMENT_REASON);
	}

	@Override
	public JsonObject toJson() {
		JsonObject json = super.toJson();
		// A null reason is written as a JSON null, not left out.
		json.put(JSON_ELEMENT_REASON, this.reasonParameter);
		return json;
	}

}
