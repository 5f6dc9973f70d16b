package de.eq3.cbcs.devicedescription;

/**
 * Type of a parameter's value as the device stores and sends it.
 */
public enum PhysicalType {
    INTEGER
}
