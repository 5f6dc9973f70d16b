package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;

import java.util.HashMap;

/**
 * Week-program parameters of blind channels. No shipped channel type lists a blind week program, so
 * there are none yet.
 */
public class BlindCalendarConfigurationParameterFactory {

    public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList) {
        // no blind week-program parameters
    }
}
