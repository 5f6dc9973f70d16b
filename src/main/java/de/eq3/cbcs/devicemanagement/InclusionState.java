package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Pairing state of a device. The values are persisted.
 */
public enum InclusionState {

    UNKNOWN(0),

    /**
     * The key server accepted the device, the inclusion is running
     */
    ACCEPTED(1),

    INCLUDED(2),

    /**
     * The device shall be excluded as soon as it can be reached
     */
    TO_BE_EXCLUDED(3),

    /**
     * A device already known asked to be included again
     */
    REINCLUDE_REQUESTED(4),

    REINCLUDE_ACCEPTED(5);

    private final int value;

    InclusionState(int value) {
        this.value = value;
    }

    public static InclusionState getByValue(int value) throws InvalidEnumValueException {
        for (InclusionState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        throw new InvalidEnumValueException("Unknown InclusionState " + value);
    }

    public int getValue() {
        return value;
    }
}
