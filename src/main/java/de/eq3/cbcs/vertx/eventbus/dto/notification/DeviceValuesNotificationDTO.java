/*
 * Carries a name-to-value map for the device as a whole rather than for one channel, on top of the
 * device notification fields. The map is filled by the constructor or by init from JSON; there is
 * no method that adds values later. toJson writes the map under the device-values key through the
 * inherited valuesToJson helper, the counterpart of readValues in init.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * {@link DeviceNotificationDTO} that carries values of the whole device
 * (service data, routing table).
 */
public class DeviceValuesNotificationDTO extends DeviceNotificationDTO {

    private Map<String, Object> values = new HashMap<String, Object>();

    /**
     * Public constructor.
     */
    public DeviceValuesNotificationDTO() {
        super();
    }

    public DeviceValuesNotificationDTO(final String accessPointId, final String deviceId, final String callerId,
            final int requestId, final BackendNotificationType notificationType, final Map<String, Object> values) {
        super(accessPointId, deviceId, callerId, requestId, notificationType);
        // The given map is copied, so the caller's later changes don't show here; a null map
        // throws NullPointerException.
        this.values = new HashMap<String, Object>(values);
    }

    public Set<String> getDeviceParameterKeys() {
        return this.values.keySet();
    }

    public Object getDeviceParameter(final String key) {
        return this.values.get(key);
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // Assigns a new map, so values from the constructor don't survive a later init.
        this.values = readValues(json, CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVICE_VALUES);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.put(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVICE_VALUES, valuesToJson(this.values));
        return json;
    }
}
