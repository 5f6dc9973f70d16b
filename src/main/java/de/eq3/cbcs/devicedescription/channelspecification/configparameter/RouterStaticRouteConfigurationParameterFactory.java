/*
 * Builds numbered sets of router static route configuration parameters on demand and caches them
 * in a static list shared by every instance. getParameterMap and getParameterMapKeys take an int
 * "count" from the params. They call getRoutingConfigurationParameters, which adds missing sets
 * through createRouterSettings and merges sets 1 to count into a new map. fillParameterList copies
 * whatever sets are already cached into a caller's map, so a lookup must run first for it to add
 * anything. Each set holds seven parameters whose names end in the set number.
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
 * <code>RouterStaticRouteConfigurationParameterFactory</code> creates router
 * static route configuration parameters from router type members
 *
 */
public class RouterStaticRouteConfigurationParameterFactory
        implements IGeneratedParameterFactory<ConfigurationParameter> {

    private static IEQ3Logger log = EQ3LoggerFactory.getLogger(RouterFilterConfigurationParameterFactory.class);
    /*
     * List of sets, created one by one and kept to avoid recreation of sets in
     * case they are requested again
     */
    private static List<HashMap<ParameterMapKey, ConfigurationParameter>> paramsets = new ArrayList<HashMap<ParameterMapKey, ConfigurationParameter>>(
            3);

    @Override
    public HashMap<ParameterMapKey, ConfigurationParameter> getParameterMap(Map<String, Object> params) {
        // A missing "count" entry skips creation entirely and yields the empty map below.
        if (params.containsKey("count")) {
            try {
                // A value that is null or not an Integer throws on unboxing. The catch then turns
                // that, or any failure during creation, into an empty map.
                int count = (int) params.get("count");
                HashMap<ParameterMapKey, ConfigurationParameter> map = RouterStaticRouteConfigurationParameterFactory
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
        if (params.containsKey("count")) {
            try {
                // Same path as getParameterMap; count 3 gives 21 keys, seven per route.
                int count = (int) params.get("count");
                HashMap<ParameterMapKey, ConfigurationParameter> map = RouterStaticRouteConfigurationParameterFactory
                        .getRoutingConfigurationParameters(count);
                return new ArrayList<ParameterMapKey>(map.keySet());
            } catch (Exception e) {
                // Do not raise any exception, later part of the method will handle it!
            }
        }
        // If count is not present in params we don't have anything to create
        return new ArrayList<ParameterMapKey>(0);
    }

    public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList) {
        // If no lookup has filled the cache yet, this only logs, and the loop adds nothing.
        if (paramsets.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("Wrong initialization order. Channel types must be initialized before parameter creation.");
            }
        }

        for (HashMap<ParameterMapKey, ConfigurationParameter> map : paramsets) {
            configurationParameterList.putAll(map);
        }
    }

    private static HashMap<ParameterMapKey, ConfigurationParameter> getRoutingConfigurationParameters(int setCount) {
        HashMap<ParameterMapKey, ConfigurationParameter> result = new HashMap<ParameterMapKey, ConfigurationParameter>();
        // Sets already cached are reused. Only the numbers from the cache size + 1 up to setCount
        // are built, so with one set cached and setCount 3, routes 2 and 3 are created.
        if (setCount > paramsets.size()) {
            try {
                // Start after the already created sets, so these will not be
                // created again
                for (int i = paramsets.size(); i < setCount; i = i + 1) {
                    HashMap<ParameterMapKey, ConfigurationParameter> map = createRouterSettings(i + 1);
                    paramsets.add(map);
                }
            } catch (NoSuchTypeConverterException e) {
                // Creation stops at the first missing converter and keeps the routes built before
                // it. Assembling then fails on the first unfilled index, and the exception is
                // handled by the callers' catch.
                if (log.isTraceEnabled()) {
                    log.trace("Caught exception while creating configuration parameters.", e);
                }
            }
        }

        // Assemble result of sets
        for (int i = 0; i < setCount; i = i + 1) {
            // Index i holds route i + 1, so the result covers routes 1 to setCount. A setCount of
            // 0 or less returns an empty map.
            result.putAll(paramsets.get(i));
        }

        return result;
    }

    /*
     * 
     * 0x0B 11 Host
     * 
     * 0x0E 14 Next hop
     * 
     * 0x11 17 OM access controller
     * 
     * 0x11 17 OM Router
     * 
     * 0x11 17 OM Portable Device
     * 
     * 0x11 17 Listener mode
     * 
     * 0x12 18 Distance
     */
    private static HashMap<ParameterMapKey, ConfigurationParameter> createRouterSettings(int nr)
            throws NoSuchTypeConverterException {
        // Collects the seven parameters of route nr, each keyed by its name with an empty second
        // key part.
        HashMap<ParameterMapKey, ConfigurationParameter> params = new HashMap<ParameterMapKey, ConfigurationParameter>();
        ConfigurationParameter configParamHost;
        ConfigurationParameter configParamNextHop;
        ConfigurationParameter configParamAccessController;
        ConfigurationParameter configParamRouter;
        ConfigurationParameter configParamPortableDevice;
        ConfigurationParameter configParamListenerMod;
        ConfigurationParameter configParamDistance;

        String configParamsHostName;
        String configParamsNextHopName;
        String configParamsAccessControllerName;
        String configParamsRouterName;
        String configParamsPortableDeviceName;
        String configParamsListenerModeName;
        String configParamsDistanceName;

        int rw = (IOOperations.READ | IOOperations.WRITE);

        // Each route spans 8 addresses, and the - 10 in every address shifts the table above down
        // by ten. nr 1 puts host at 1, next hop at 4, the mode byte at 7 and distance at 8; nr 2
        // moves them to 9, 12, 15 and 16.
        int numberOffset = (nr - 1) * 8;

        configParamsHostName = String.format("STATIC_ROUTE_HOST_%d", nr);
        // Host and next hop both pass 0x0B before the address and share the same trailing values;
        // only their names and addresses differ.
        configParamHost = new ConfigurationParameter(configParamsHostName, LogicalType.INTEGER, PhysicalType.INTEGER,
                new IOOperations((byte) rw), null, 0x0B, 0x0B + numberOffset - 10, 0, 3, 0, 0, 0, 0x00FFFFFF);
        params.put(new ParameterMapKey(configParamsHostName, ""), configParamHost);

        configParamsNextHopName = String.format("ROUTER_STATIC_ROUTE_NEXT_HOP_%d", nr);
        configParamNextHop = new ConfigurationParameter(configParamsNextHopName, LogicalType.INTEGER, PhysicalType.INTEGER,
                new IOOperations((byte) rw), null, 0x0B, 0x0E + numberOffset - 10, 0, 3, 0, 0, 0, 0x00FFFFFF);
        params.put(new ParameterMapKey(configParamsNextHopName, ""), configParamNextHop);

        // Boolean - Modes
        configParamsAccessControllerName = String.format("ROUTER_STATIC_ROUTE_OM_ACCESS_CONTROLLER_%d", nr);
        // The three flags and the listener mode all use address 0x11 + numberOffset - 10. They
        // differ in the argument after that address: 7 here, 6 for router, 5 for portable device
        // and 0 for listener mode.
        configParamAccessController = new ConfigurationParameter(configParamsAccessControllerName, LogicalType.BOOLEAN,
                PhysicalType.INTEGER, new IOOperations((byte) rw), null, 0x0B, 0x11 + numberOffset - 10, 7, 0, 1, false,
                false, true);
        params.put(new ParameterMapKey(configParamsAccessControllerName, ""), configParamAccessController);

        configParamsRouterName = String.format("ROUTER_STATIC_ROUTE_OM_ROUTER_%d", nr);
        configParamRouter = new ConfigurationParameter(configParamsRouterName, LogicalType.BOOLEAN, PhysicalType.INTEGER,
                new IOOperations((byte) rw), null, 0x0B, 0x11 + numberOffset - 10, 6, 0, 1, false, false, true);
        params.put(new ParameterMapKey(configParamsRouterName, ""), configParamRouter);

        configParamsPortableDeviceName = String.format("ROUTER_STATIC_ROUTE_OM_PORTABLE_DEVICE_%d", nr);
        configParamPortableDevice = new ConfigurationParameter(configParamsPortableDeviceName, LogicalType.BOOLEAN,
                PhysicalType.INTEGER, new IOOperations((byte) rw), null, 0x0B, 0x11 + numberOffset - 10, 5, 0, 1, false,
                false, true);
        params.put(new ParameterMapKey(configParamsPortableDeviceName, ""), configParamPortableDevice);

        // Enum-Modes
        int[] listenerModeEnumValues = { 0, 1, 3, 4, 5, 8, 9, 11 };
        // Names pair by index with listenerModeEnumValues. Both arrays hold eight entries and must
        // stay the same length, and the last name maps to 11.
        String[] listenerModeEnumStrings = { "PERMANENT_LISTENER", "SINGLE_BURST_LISTENER", "TRIPLE_BURST_LISTENER",
                "EVENT_LISTENER", "EVENT_LISTENER_WITH_POWER_SAVE", "CYCLIC_LISTENER", "CYCLIC_AND_SINGLE_BURST_LISTENER",
                "CYCLIC_AND_TRIPLE_BURST_LISTENER" };
        configParamsListenerModeName = String.format("ROUTER_STATIC_ROUTE_OM_LISTENER_MODE_%d", nr);
        // The final three arguments are the last name, the first name and the last name again,
        // read from the array ends.
        configParamListenerMod = new ConfigurationParameter(configParamsListenerModeName, LogicalType.ENUM,
                PhysicalType.INTEGER, new IOOperations((byte) rw),
                new StringEnumToInteger(listenerModeEnumStrings, listenerModeEnumValues), 0x0B, 0x11 + numberOffset - 10, 0,
                0, 4, listenerModeEnumStrings[listenerModeEnumStrings.length - 1], listenerModeEnumStrings[0],
                listenerModeEnumStrings[listenerModeEnumStrings.length - 1]);
        params.put(new ParameterMapKey(configParamsListenerModeName, ""), configParamListenerMod);

        // Values 0 to 7
        configParamsDistanceName = String.format("ROUTER_STATIC_ROUTE_DISTANCE_%d", nr);
        // Distance has its own address, one past the mode byte: 0x12 against 0x11.
        configParamDistance = new ConfigurationParameter(configParamsDistanceName, LogicalType.INTEGER, PhysicalType.INTEGER,
                new IOOperations((byte) rw), null, 0x0B, 0x12 + numberOffset - 10, 0, 0, 3, 0, 0, 0x00000007);
        params.put(new ParameterMapKey(configParamsDistanceName, ""), configParamDistance);

        // A new map on each call; the caller appends it to the shared cache.
        return params;
    }
}
