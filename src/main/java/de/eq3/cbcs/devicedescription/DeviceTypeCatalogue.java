package de.eq3.cbcs.devicedescription;

import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeReader;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.channelspecification.serviceparameter.DeviceInfoParameterFactory;
import de.eq3.cbcs.devicedescription.typeconversion.converter.VersionStringToInteger;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import com.google.common.io.Resources;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * The HmIP device types the server knows, read from the bundled catalogue <code>device_types.json</code>:
 * per device description its channel layout (channel type and type version by channel index) and the
 * device types (id, label, firmware versions) it serves.
 */
public class DeviceTypeCatalogue {

    private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(DeviceTypeCatalogue.class);

    public static final String CATALOGUE_RESOURCE = "device_types.json";

    private final Map<Long, ShareableDeviceTypeList> deviceTypeLists = new LinkedHashMap<>();
    private final Map<String, ChannelTypeDescription> channelTypes = new HashMap<>();

    /**
     * Loads the channel type definitions (the bundled ones, then those in
     * <code>pathDeviceDescriptions</code> if not null) and then the bundled catalogue; the channel types
     * must be loaded before the first channel type description is built.
     *
     * @throws Exception if the catalogue cannot be read or names an unknown channel type
     */
    public static DeviceTypeCatalogue load(String pathDeviceDescriptions) throws Exception {
        new ChannelTypeReader(pathDeviceDescriptions).loadChannelTypeDefinitions();
        String catalogue = Resources.toString(DeviceTypeCatalogue.class.getResource(CATALOGUE_RESOURCE), StandardCharsets.UTF_8);
        return new DeviceTypeCatalogue(new JsonObject(catalogue));
    }

    DeviceTypeCatalogue(JsonObject catalogue) throws Exception {
        int manufacturerCode = catalogue.getInteger("manufacturerCode");
        String oem = catalogue.getString("oem");
        ConfigurationDescription serviceDescription = createServiceDescription();
        for (Object entry : catalogue.getJsonArray("descriptions")) {
            JsonObject description = (JsonObject) entry;
            List<ChannelDescription> channels = new ArrayList<>();
            for (Object channel : description.getJsonArray("channels")) {
                channels.add(new ChannelDescription(getChannelTypeDescription((String) channel)));
            }
            List<DeviceType> deviceTypes = new ArrayList<>();
            for (Object type : description.getJsonArray("deviceTypes", new JsonArray())) {
                JsonObject deviceType = (JsonObject) type;
                deviceTypes.add(new DeviceType(deviceType.getString("label"), Integer.decode(deviceType.getString("id")),
                    manufacturerCode, oem, deviceType.getBoolean("updatable", false), parseVersion(deviceType.getString("minVersion")),
                    deviceType.containsKey("maxVersion") ? parseVersion(deviceType.getString("maxVersion")) : 0));
            }
            new HMIPDeviceDescription(channels, deviceTypes, description.getInteger("version"), description.getString("id"),
                description.getString("type"), description.getString("description"), new ArrayList<InternalLinkDescription>(),
                serviceDescription);
            for (DeviceType deviceType : deviceTypes) {
                ShareableDeviceTypeList list = deviceTypeLists.get(key(deviceType.getManufacturerCode(), deviceType.getId()));
                if (list == null) {
                    list = new ShareableDeviceTypeList();
                    deviceTypeLists.put(key(deviceType.getManufacturerCode(), deviceType.getId()), list);
                }
                list.add(deviceType);
            }
        }
        logger.debug("SYSTEM: device type catalogue holds {} device types", deviceTypeLists.size());
    }

    /**
     * @return the device type of that manufacturer and id whose firmware version range holds
     *         <code>firmwareVersion</code> (packed major.minor.patch), or null
     */
    public DeviceType findDeviceType(int manufacturerCode, int deviceTypeId, int firmwareVersion) {
        ShareableDeviceTypeList list = deviceTypeLists.get(key(manufacturerCode, deviceTypeId));
        return list == null ? null : list.getDeviceTypeByVersion(firmwareVersion);
    }

    /**
     * @param keyFactory makes the map key from manufacturer code and device type id, e.g.
     *            <code>DeviceTypeMapKey::new</code>
     * @return the device types by manufacturer code and id, as the local map
     *         <code>devicemanagement.hmip.devicetypes</code> holds them
     */
    public <K> Map<K, ShareableDeviceTypeList> getDeviceTypeLists(BiFunction<Integer, Integer, K> keyFactory) {
        Map<K, ShareableDeviceTypeList> lists = new LinkedHashMap<>();
        for (ShareableDeviceTypeList list : deviceTypeLists.values()) {
            DeviceType deviceType = list.getDeviceTypeList().get(0);
            lists.put(keyFactory.apply(deviceType.getManufacturerCode(), deviceType.getId()), list);
        }
        return lists;
    }

    private ChannelTypeDescription getChannelTypeDescription(String channel) {
        ChannelTypeDescription description = channelTypes.get(channel);
        if (description == null) {
            String[] typeAndVersion = channel.split(":", 2);
            description = new ChannelTypeDescription(ChannelType.valueOf(typeAndVersion[0]), typeAndVersion[1]);
            channelTypes.put(channel, description);
        }
        return description;
    }

    private static ConfigurationDescription createServiceDescription() throws Exception {
        HashMap<ParameterMapKey, ConfigurationParameter> all = new HashMap<>();
        DeviceInfoParameterFactory.fillParameterList(all);
        HashMap<String, ConfigurationParameter> parameters = new HashMap<>();
        for (ParameterMapKey key : DeviceInfoParameterFactory.getDefaultDeviceInfoParameterKeys()) {
            parameters.put(key.getParameterID(), all.get(key));
        }
        return new ConfigurationDescription(parameters);
    }

    private static int parseVersion(String version) throws Exception {
        return ByteArrayUtils.readInt(new VersionStringToInteger().convertLogicalToPhysical(version), 0, 3);
    }

    private static long key(int manufacturerCode, int deviceTypeId) {
        return ((long) manufacturerCode << 32) | (deviceTypeId & 0xFFFFFFFFL);
    }
}
