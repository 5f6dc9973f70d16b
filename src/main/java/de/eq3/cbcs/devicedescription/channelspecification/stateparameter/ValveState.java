package de.eq3.cbcs.devicedescription.channelspecification.stateparameter;

import java.util.Arrays;

/**
 * Values of VALVE_STATE, the 4 bit state of a radiator valve drive; the physical value is the position.
 */
public enum ValveState {
    STATE_NOT_AVAILABLE,
    RUN_TO_START,
    WAIT_FOR_ADAPTION,
    ADAPTION_IN_PROGRESS,
    ADAPTION_DONE,
    TOO_TIGHT,
    ADJUSTMENT_TOO_BIG,
    ADJUSTMENT_TOO_SMALL,
    ERROR_POSITION;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
