package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;

import java.util.HashMap;

/**
 * Week-program parameters of heating channels. No shipped channel type lists a heating week program, so
 * there are none yet.
 */
public class ClimateCalendarConfigurationParameterFactory {

    public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList) {
        // no heating week-program parameters
    }
}
