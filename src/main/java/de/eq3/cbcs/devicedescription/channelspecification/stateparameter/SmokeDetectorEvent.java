package de.eq3.cbcs.devicedescription.channelspecification.stateparameter;

import java.util.Arrays;

/**
 * Values of SMOKE_DETECTOR_EVENT, sent to a smoke detector; NO_OPERATION only wakes it.
 */
public enum SmokeDetectorEvent {
    NO_OPERATION;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
