package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * Values of MIOB_DIN_CONFIG: the function of a digital input; they match the state parameters a generic
 * input channel reports.
 */
public enum MiobDinConfig {
    CHANGE_OVER,
    TEMPERATURE_LIMITER,
    EXTERNAL_CLOCK,
    HUMIDITY_LIMITER,
    TACTILE_SWITCH_INPUT;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
