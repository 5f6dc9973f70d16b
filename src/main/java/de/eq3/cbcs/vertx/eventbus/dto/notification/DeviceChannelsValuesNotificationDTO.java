/*
 * Groups the parameter values of several channels of one device in a map keyed by channel index,
 * where each channel holds its own name-to-value map. Callers fill it through the single-channel
 * constructor or through putDeviceParameter, which creates a channel's map on first use. Readers
 * walk getChannels and then call getDeviceChannelParameterKeys or getDeviceParameter. In JSON the
 * channels form one nested object whose field names are the channel indexes as decimal strings;
 * init and toJson convert between those strings and integers.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * {@link DeviceNotificationDTO} that carries the parameter values of several
 * channels of one device, e.g. all changes of one status frame in one message
 * (RECEIVED_STATUS_DATA_TRANSACTION).
 */
public class DeviceChannelsValuesNotificationDTO extends DeviceNotificationDTO {

    /** object of channel index (as string) to the object of that channel's values */
    private static final String JSON_ELEMENT_CHANNELS_VALUES = "device.parameters.channels.values";

    /**
     * A TreeMap keeps channels in ascending index order, so getChannels and toJson list them
     * sorted. For example, channels put as 3, 0, 1 come out as 0, 1, 3.
     */
    private Map<Integer, Map<String, Object>> channelValues = new TreeMap<Integer, Map<String, Object>>();

    /**
     * Public constructor.
     */
    public DeviceChannelsValuesNotificationDTO() {
        super();
    }

    public DeviceChannelsValuesNotificationDTO(final String accessPointId, final String deviceId,
            final String callerId, final int requestId, final BackendNotificationType notificationType) {
        super(accessPointId, deviceId, callerId, requestId, notificationType);
    }

    public DeviceChannelsValuesNotificationDTO(final String accessPointId, final String deviceId,
            final int channelIndex, final String callerId, final int requestId,
            final BackendNotificationType notificationType, final Map<String, Object> values) {
        super(accessPointId, deviceId, callerId, requestId, notificationType);
        // Copies the given values into the map of the one channel; a null map throws
        // NullPointerException.
        this.channelValues.put(channelIndex, new HashMap<String, Object>(values));
    }

    public void putDeviceParameter(final int channelIndex, final String key, final Object value) {
        // The channel's map is created lazily. For example, putting key A and then key B on
        // channel 2 gives one map holding A and B under index 2.
        Map<String, Object> values = this.channelValues.get(channelIndex);
        if (values == null) {
            values = new HashMap<String, Object>();
            this.channelValues.put(channelIndex, values);
        }
        values.put(key, value);
    }

    public Object getDeviceParameter(final int channelIndex, final String key) {
        Map<String, Object> values = this.channelValues.get(channelIndex);
        // Returns null for an unknown channel, for a missing key and for a stored null value
        // alike.
        return values == null ? null : values.get(key);
    }

    public Collection<Integer> getChannels() {
        return this.channelValues.keySet();
    }

    public Set<String> getDeviceChannelParameterKeys(final Integer channelIndex) {
        // Unlike getDeviceParameter, an unknown index makes get return null and keySet throw
        // NullPointerException, so the index must be one returned by getChannels.
        return this.channelValues.get(channelIndex).keySet();
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // init starts from a fresh map, so it replaces any channels put earlier instead of merging
        // with them.
        this.channelValues = new TreeMap<Integer, Map<String, Object>>();
        // A missing channels element yields an empty object, so the result is no channels rather
        // than a failure.
        JsonObject channelsJson = json.getJsonObject(JSON_ELEMENT_CHANNELS_VALUES, new JsonObject());
        for (String channel : channelsJson.fieldNames()) {
            // Each field name must be a decimal integer; a name such as "x" makes Integer.valueOf
            // throw NumberFormatException. readValues receives the channels object with the
            // channel's name as key, so each channel is read in the same way as the single values
            // element of the one-channel notification.
            this.channelValues.put(Integer.valueOf(channel), readValues(channelsJson, channel));
        }
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        JsonObject channelsJson = new JsonObject();
        for (Map.Entry<Integer, Map<String, Object>> entry : this.channelValues.entrySet()) {
            // Index 2 becomes field "2", which is the form init parses back.
            channelsJson.put(String.valueOf(entry.getKey()), valuesToJson(entry.getValue()));
        }
        json.put(JSON_ELEMENT_CHANNELS_VALUES, channelsJson);
        return json;
    }
}
