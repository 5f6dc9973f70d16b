/*
 * Carries an update handler's ID and its response code over the event bus as JSON, under the two
 * keys below, beside whatever the base DTO writes. init reads a JSON object back into the fields
 * and toJson writes them out with the same keys. Subclasses extend both methods and call super
 * first, so the handler keys always sit in the same flat object as their own.
 */
package de.eq3.cbcs.server.core.vertx.dto.otau.response;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import io.vertx.core.json.JsonObject;

/**
 * State report of one update handler.
 */
public class OTAUBaseHandlerResponseDTO extends AbstractDataTransferObject {

    private static final String HANDLER_ID = "firmwareupdate.handler.id";
    private static final String RESPONSE_CODE = "firmwareupdate.handler.response";

    private String handlerId;
    private OTAUHandlerResponseCode responseCode;

    public OTAUBaseHandlerResponseDTO() {
        super();
    }

    public OTAUBaseHandlerResponseDTO(String handlerId, OTAUHandlerResponseCode responseCode) {
        super();
        this.handlerId = handlerId;
        this.responseCode = responseCode;
    }

    public String getHandlerId() {
        return handlerId;
    }

    public OTAUHandlerResponseCode getResponseCode() {
        return responseCode;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        this.handlerId = json.getString(HANDLER_ID);
        // getByValue turns an absent or unrecognized code string into UNKNOWN, never null, so a
        // reader of getResponseCode does not need a null check after init.
        this.responseCode = OTAUHandlerResponseCode.getByValue(json.getString(RESPONSE_CODE));
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.put(HANDLER_ID, this.handlerId);
        // name() is written because getByValue matches on it, so a round trip gives back the same
        // constant; responseCode must be set before this call.
        json.put(RESPONSE_CODE, this.responseCode.name());
        return json;
    }
}
