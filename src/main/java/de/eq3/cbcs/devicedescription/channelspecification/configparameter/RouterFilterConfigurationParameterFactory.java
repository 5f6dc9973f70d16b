/*
 * Builds numbered sets of router filter configuration parameters on demand and caches them in a
 * static list shared by every instance. getParameterMap and getParameterMapKeys read an int
 * "count" from the params. They call getRoutingConfigurationParameters, which creates through
 * createRouterSettings any sets numbered beyond those already cached and returns the union of the
 * first count sets. fillParameterList copies every cached set into a caller's map, so it only
 * finds sets after one of the instance methods has requested them. Failures in the lookup path end
 * in an empty result rather than an exception.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.channelspecification.IGeneratedParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * <code>RouterFilterConfigurationParameterFactory</code> creates router filter
 * configuration parameters from router type members
 *
 */
public class RouterFilterConfigurationParameterFactory implements IGeneratedParameterFactory<ConfigurationParameter> {

    private static IEQ3Logger log = EQ3LoggerFactory.getLogger(RouterFilterConfigurationParameterFactory.class);
    /*
     * List of sets, created one by one and kept to avoid recreation of sets in
     * case they are requested again
     */
    private static List<HashMap<ParameterMapKey, ConfigurationParameter>> paramsets = new ArrayList<HashMap<ParameterMapKey, ConfigurationParameter>>(
            3);

    @Override
    public HashMap<ParameterMapKey, ConfigurationParameter> getParameterMap(Map<String, Object> params) {
        // Without a "count" entry nothing is built and the method falls through to the empty map.
        if (params.containsKey("count")) {
            try {
                // The cast unboxes the value. A non-Integer throws ClassCastException and a null
                // throws NullPointerException, and both are caught below so the caller gets an
                // empty map. A count of 0 or less also gives an empty map, since no set is created
                // or assembled.
                int count = (int) params.get("count");
                HashMap<ParameterMapKey, ConfigurationParameter> map = RouterFilterConfigurationParameterFactory
                        .getRoutingConfigurationParameters(count);
                return map;
            } catch (Exception e) {
                // Do not raise any exception, later part of the method will handle it!
            }
        }
        // If count is not present in params we don't have anything to create
        return new HashMap<ParameterMapKey, ConfigurationParameter>(0);
    }

    @Override
    public List<ParameterMapKey> getParameterMapKeys(Map<String, Object> params) {
        // Same lookup as getParameterMap, returned as a new list of keys; for count 2 that is ten
        // keys, five per set.
        if (params.containsKey("count")) {
            try {
                int count = (int) params.get("count");
                HashMap<ParameterMapKey, ConfigurationParameter> map = RouterFilterConfigurationParameterFactory
                        .getRoutingConfigurationParameters(count);
                // Copying the key set into a list keeps the returned list independent of the map
                // it came from.
                return new ArrayList<ParameterMapKey>(map.keySet());
            } catch (Exception e) {
                // Do not raise any exception, later part of the method will handle it!
            }
        }
        // If count is not present in params we don't have anything to create
        return new ArrayList<ParameterMapKey>(0);
    }

    public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList) {
        // An empty cache means no instance lookup has run yet; the message is only logged, and the
        // loop below then adds nothing.
        if (RouterFilterConfigurationParameterFactory.paramsets.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("Wrong initialization order. Channel types must be initialized before parameter creation.");
            }
        }

        for (HashMap<ParameterMapKey, ConfigurationParameter> map : RouterFilterConfigurationParameterFactory.paramsets) {
            // putAll overwrites any entry already in the caller's map under the same key.
            configurationParameterList.putAll(map);
        }
    }

    /**
     * Returns a new map holding sets 1 to setCount and creates only the missing ones. Example:
     * with two sets cached and setCount 4, the loop runs for i = 2 and 3 and adds sets numbered 3
     * and 4, then the assembly merges all four.
     */
    private static HashMap<ParameterMapKey, ConfigurationParameter> getRoutingConfigurationParameters(int setCount) {
        HashMap<ParameterMapKey, ConfigurationParameter> result = new HashMap<ParameterMapKey, ConfigurationParameter>();
        if (setCount > RouterFilterConfigurationParameterFactory.paramsets.size()) {
            try {
                // Start after the already created sets, so these will not be
                // created again
                for (int i = RouterFilterConfigurationParameterFactory.paramsets.size(); i < setCount; i = i + 1) {
                    HashMap<ParameterMapKey, ConfigurationParameter> map = RouterFilterConfigurationParameterFactory
                            .createRouterSettings(i + 1);
                    RouterFilterConfigurationParameterFactory.paramsets.add(map);
                }
            } catch (NoSuchTypeConverterException e) {
                // If a converter is missing, creation stops and the cache keeps the sets made so
                // far. The assembly loop then asks get for an index that was never added, and the
                // resulting IndexOutOfBoundsException reaches the callers' catch, which returns an
                // empty result.
                if (log.isTraceEnabled()) {
                    log.trace("Caught exception while creating configuration parameters.", e);
                }
            }
        }

        // Assemble result of sets
        for (int i = 0; i < setCount; i = i + 1) {
            // Index i holds the set numbered i + 1. Keys of different sets never collide because
            // every name ends with its set number.
            result.putAll(RouterFilterConfigurationParameterFactory.paramsets.get(i));
        }

        return result;
    }

    /*
     * 0x0A 10 Destination
     * 
     * 0x0D 13 Source
     * 
     * 0x10 16 Send to
     * 
     * 0x13 19 Content type
     * 
     * 0x14 20 Application Frame type
     */
    private static HashMap<ParameterMapKey, ConfigurationParameter> createRouterSettings(int nr)
            throws NoSuchTypeConverterException {
        // Holds the five parameters of set nr, each keyed by its name with an empty second key
        // part.
        HashMap<ParameterMapKey, ConfigurationParameter> params = new HashMap<ParameterMapKey, ConfigurationParameter>();
        ConfigurationParameter configParamDst;
        ConfigurationParameter configParamSrc;
        ConfigurationParameter configParamSentto;
        ConfigurationParameter configParamContentType;
        ConfigurationParameter configParamAppFrameType;
        String configParamsDstName;
        String configParamsSrcName;
        String configParamsSenttoName;
        String configParamsContentTypeName;
        String configParamsAppFrameTypeName;

        // 0x0A 0x0B 0x0C 0x0D 0x0E 0x0F 0x10 0x11 0x12 0x13 0x14 0x15 0x16 0x17 0x18 ...
        // ... and so on (start with 0x0A = 10 and add (nr - 1) * 11

        int rw = (IOOperations.READ | IOOperations.WRITE);

        // Each set spans 11 addresses. nr 1 uses the addresses in the table above, and nr 2 shifts
        // them by 11: destination 0x15 (21), source 0x18 (24), send-to 0x1B (27), content type
        // 0x1E (30) and application frame type 0x1F (31).
        int numberOffset = (nr - 1) * 11;

        configParamsDstName = String.format("ROUTER_FILTER_DST_%d", nr);
        // The three address parameters pass 0x0A before the computed address and the same trailing
        // values; only the name and the address differ between them.
        configParamDst = new ConfigurationParameter(configParamsDstName, LogicalType.INTEGER, PhysicalType.INTEGER,
                new IOOperations((byte) rw), null, 0x0A, 0x0A + numberOffset, 0, 3, 0, 0, 0, 0x00FFFFFF);
        params.put(new ParameterMapKey(configParamsDstName, ""), configParamDst);

        configParamsSrcName = String.format("ROUTER_FILTER_SRC_%d", nr);
        configParamSrc = new ConfigurationParameter(configParamsSrcName, LogicalType.INTEGER, PhysicalType.INTEGER,
                new IOOperations((byte) rw), null, 0x0A, 0x0D + numberOffset, 0, 3, 0, 0, 0, 0x00FFFFFF);
        params.put(new ParameterMapKey(configParamsSrcName, ""), configParamSrc);

        configParamsSenttoName = String.format("ROUTER_FILTER_SENTTO_%d", nr);
        configParamSentto = new ConfigurationParameter(configParamsSenttoName, LogicalType.INTEGER, PhysicalType.INTEGER,
                new IOOperations((byte) rw), null, 0x0A, 0x10 + numberOffset, 0, 3, 0, 0, 0, 0x00FFFFFF);
        params.put(new ParameterMapKey(configParamsSenttoName, ""), configParamSentto);

        // The values pair with contentTypeEnumStrings by index, so both arrays must keep the same
        // length and order; "ANY" maps to 15.
        int[] contentTypeEnumValues = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 15 };
        String[] contentTypeEnumStrings = { "HM_IP_APPLICATION", "HM_IP_NETWORK_MANAGEMENT", "COMPRESSED_ICMP",
                "HM_IP_ROUTE_MANAGEMENT", "HM_IP_MAC_CONTROL", "EMPTY_STRING", "GENERAL_ICMP", "GENERAL_UDP_COMPRESSED",
                "GENERAL_TCP_COMPRESSED", "GENERAL_IP", "ANY" };
        configParamsContentTypeName = String.format("ROUTER_FILTER_MHC_FRAME_CONTENT_TYPE_%d", nr);
        // The last three arguments are "ANY", the first name and "ANY" again. They are read from
        // the array ends, so entries added before "ANY" leave them pointing at the same names.
        configParamContentType = new ConfigurationParameter(configParamsContentTypeName, LogicalType.ENUM,
                PhysicalType.INTEGER, new IOOperations((byte) rw),
                new StringEnumToInteger(contentTypeEnumStrings, contentTypeEnumValues), 0x0A, 0x13 + numberOffset, 0, 0, 4,
                contentTypeEnumStrings[contentTypeEnumStrings.length - 1], contentTypeEnumStrings[0],
                contentTypeEnumStrings[contentTypeEnumStrings.length - 1]);
        params.put(new ParameterMapKey(configParamsContentTypeName, ""), configParamContentType);

        // Fourteen values pair by index with the fourteen names below, and "ANY" takes 0xFF.
        int[] appFrameTypeEnumValues = { 0x01, 0x02, 0x05, 0x06, 0x08, 0x09, 0x0A, 0x0E, 0x20, 0x21, 0x22, 0x23, 0x3F,
                0xFF };
        String[] appFrameTypeEnumStrings = { "CONFIGURATION", "ANSWER", "STATUS", "DIRECT_EXECUTION_COMMAND",
                "UNCONDITIONAL_SWITCH_COMMAND", "CONDITIONAL_SWITCH_COMMAND", "LEVEL_COMMAND", "HEATING_CONTROLLER_MODE",
                "SERVICE", "STATUS_REQUEST", "SIMULATION", "TIME_INFO", "OTAU_COMMAND", "ANY" };
        configParamsAppFrameTypeName = String.format("ROUTER_FILTER_APP_FRAME_TYPE_%d", nr);
        // This parameter sits one address after content type (0x14 against 0x13 plus the same
        // offset). Its enum arguments follow the same last, first, last pattern.
        configParamAppFrameType = new ConfigurationParameter(configParamsAppFrameTypeName, LogicalType.ENUM,
                PhysicalType.INTEGER, new IOOperations((byte) rw),
                new StringEnumToInteger(appFrameTypeEnumStrings, appFrameTypeEnumValues), 0x0A, 0x14 + numberOffset, 0, 1, 0,
                appFrameTypeEnumStrings[appFrameTypeEnumStrings.length - 1], appFrameTypeEnumStrings[0],
                appFrameTypeEnumStrings[appFrameTypeEnumStrings.length - 1]);
        params.put(new ParameterMapKey(configParamsAppFrameTypeName, ""), configParamAppFrameType);

        // A fresh map on each call; the caller stores it in the cache.
        return params;
    }
}
