package de.eq3.cbcs.devicemanagement;

/**
 * The last known value of a state parameter of a channel.
 */
public interface IParameterValue {

    /**
     * @return the value; null if it is unknown
     */
    Object getValue();

    /**
     * @return when the value was set, in milliseconds since the epoch
     */
    long getTimestamp();
}
