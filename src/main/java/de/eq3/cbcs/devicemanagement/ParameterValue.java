/*
 * An immutable pair of a value and the time it was set.
 */
package de.eq3.cbcs.devicemanagement;

/**
 * Immutable {@link IParameterValue}.
 */
public class ParameterValue implements IParameterValue {

    private final long timestamp;
    private final Object value;

    public ParameterValue(long timestamp, Object value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // String.valueOf prints only the value, "null" for an unknown value, without the
        // timestamp.
        return String.valueOf(value);
    }
}
