/*
 * Carries a map of parameter names to values for one device channel, on top of the channel
 * notification fields. Values come from the constructor, from putDeviceParameter after
 * construction, or from JSON through init, which replaces the whole map. toJson writes the map
 * under the channel-values key through the inherited valuesToJson helper, the counterpart of the
 * readValues call in init.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * {@link DeviceChannelNotificationDTO} that carries parameter values of the
 * channel (status data, configuration data).
 */
public class DeviceChannelValuesNotificationDTO extends DeviceChannelNotificationDTO {

    /**
     * The map starts empty, so putDeviceParameter and the getters also work on an instance made by
     * the no-argument constructor before init runs.
     */
    private Map<String, Object> values = new HashMap<String, Object>();

    /**
     * Public constructor.
     */
    public DeviceChannelValuesNotificationDTO() {
        super();
    }

    public DeviceChannelValuesNotificationDTO(final String accessPointId, final String deviceId, final int channelIndex,
            final String callerId, final int requestId, final BackendNotificationType notificationType,
            final Map<String, Object> values) {
        super(accessPointId, deviceId, channelIndex, callerId, requestId, notificationType);
        // The caller's map is copied, so later changes to it don't reach this notification. A null
        // map throws NullPointerException in the HashMap copy constructor.
        this.values = new HashMap<String, Object>(values);
    }

    public void putDeviceParameter(final String key, final Object value) {
        this.values.put(key, value);
    }

    public Set<String> getDeviceParameterKeys() {
        // Returns the live key set of the internal map, so removing a key through it also removes
        // that value.
        return this.values.keySet();
    }

    public Object getDeviceParameter(final String key) {
        return this.values.get(key);
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // Assigns a new map instead of merging, so values put before init are lost.
        this.values = readValues(json, CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVICE_CHANNEL_VALUES);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.put(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVICE_CHANNEL_VALUES, valuesToJson(this.values));
        return json;
    }
}
