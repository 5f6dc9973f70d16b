package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;

import java.util.HashMap;

/**
 * Week-program parameters of heating/cooling channels. No shipped channel type lists a heating/cooling week program, so
 * there are none yet.
 */
public class HeatingCoolingCalendarConfigurationParameterFactory {

    public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList) {
        // no heating/cooling week-program parameters
    }
}
