/*
 * Builds one shared map of configuration parameters, keyed by ParameterMapKey, the first time it
 * is asked for, and hands that same map to every later caller. The first call runs eleven category
 * fillers in a fixed order, all writing into one map, while holding the class lock. If any filler
 * throws, the error is logged and the partly filled map is kept and returned, and no later call
 * refills it. addGeneratedParameters merges extra entries into the shared map, building the base
 * list first if needed.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.BlindCalendarConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.ClimateCalendarConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.ClimateGeneralConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.DimmerCalendarConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.GeneralConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.HeatingCoolingCalendarConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.LinkConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.MaintenanceConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.RouterFilterConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.RouterStaticRouteConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.SwitchCalendarConfigurationParameterFactory;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.util.HashMap;
import java.util.Map;

public class ConfigurationParameterFactory {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(ConfigurationParameterFactory.class);

    /**
     * Stays null until the first call to getConfigurationParameterList; after that it always
     * refers to the same map object, which is returned directly rather than copied.
     */
    private static HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList = null;

    /**
     * Being static synchronized, this locks the class, so only one caller can see the null field
     * and build the list; the lock is released once the map is returned.
     */
    public synchronized static HashMap<ParameterMapKey, ConfigurationParameter> getConfigurationParameterList() {

        if (configurationParameterList == null) {
            // The field is assigned before filling starts, so a filler that throws leaves a
            // non-null, partial map and the null check will not trigger a rebuild.
            configurationParameterList = new HashMap<>();
            try {
                // Each filler adds its entries into the shared map, running in the order written
                // here; an exception in one skips all fillers after it.
                MaintenanceConfigurationParameterFactory.fillParameterList(configurationParameterList);
                GeneralConfigurationParameterFactory.fillParameterList(configurationParameterList);
                ClimateGeneralConfigurationParameterFactory.fillParameterList(configurationParameterList);
                ClimateCalendarConfigurationParameterFactory.fillParameterList(configurationParameterList);
                HeatingCoolingCalendarConfigurationParameterFactory.fillParameterList(configurationParameterList);
                RouterFilterConfigurationParameterFactory.fillParameterList(configurationParameterList);
                RouterStaticRouteConfigurationParameterFactory.fillParameterList(configurationParameterList);
                BlindCalendarConfigurationParameterFactory.fillParameterList(configurationParameterList);
                DimmerCalendarConfigurationParameterFactory.fillParameterList(configurationParameterList);
                SwitchCalendarConfigurationParameterFactory.fillParameterList(configurationParameterList);
                LinkConfigurationParameterFactory.fillParameterList(configurationParameterList);

            } catch (Exception e) {
                // Only the log records a failure; callers get no exception and cannot tell the map
                // is incomplete.
                logger.error("SYSTEM: the configuration parameters could not all be created", e);
                return configurationParameterList;
            }
        }
        return configurationParameterList;
    }

    /**
     * Calls the getter rather than reading the field so the base list exists first; putAll
     * replaces the value for any key that is already present.
     */
    static void addGeneratedParameters(Map<ParameterMapKey, ConfigurationParameter> parameter) {
        getConfigurationParameterList().putAll(parameter);
    }
}
