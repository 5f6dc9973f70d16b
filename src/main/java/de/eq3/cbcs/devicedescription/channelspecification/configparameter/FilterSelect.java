package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * Values of FILTER_SELECT: which value of a measuring interval a sensor channel reports.
 */
public enum FilterSelect {
    AVERAGE_VALUE,
    MAX_VALUE;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
