/*
 * Carries the values of a link between a channel of one device and a channel of a second device.
 * The link fields come from the parent, and the values map is nested under the same key the
 * channel values command uses.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Saves the (pending) configuration values of one link.
 */
public class PersistenceDeviceLinkValuesCommandDTO extends PersistenceDeviceLinkCommandDTO {

    private Map<String, Object> values = new HashMap<String, Object>();

    public PersistenceDeviceLinkValuesCommandDTO() {
        super();
    }

    public PersistenceDeviceLinkValuesCommandDTO(PersistenceCommandType commandType, String deviceId, int channelIndex,
            String secondDeviceId, int secondChannelIndex, Map<String, Object> values) {
        super(commandType, deviceId, channelIndex, secondDeviceId, secondChannelIndex);
        // The map is copied, so the caller's later changes do not reach the command; a null map
        // throws here.
        this.values = new HashMap<String, Object>(values);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        // The key is the same as for channel values, so only the command type and the link fields
        // tell these two commands apart.
        this.values = readValues(json, EventBusObjectIdentifier.JSON_ELEMENT_HMIP_DEVICE_CHANNEL_VALUES);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.put(EventBusObjectIdentifier.JSON_ELEMENT_HMIP_DEVICE_CHANNEL_VALUES, valuesToJson(this.values));
        return json;
    }
}
