package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;

import java.util.HashMap;

/**
 * Week-program parameters of dimmer channels. No shipped channel type lists a dimmer week program, so
 * there are none yet.
 */
public class DimmerCalendarConfigurationParameterFactory {

    public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList) {
        // no dimmer week-program parameters
    }
}
