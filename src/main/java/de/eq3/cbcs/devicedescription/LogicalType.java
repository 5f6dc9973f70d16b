package de.eq3.cbcs.devicedescription;

/**
 * Type of a parameter's value as the API sees it.
 */
public enum LogicalType {
    BOOLEAN, INTEGER, FLOAT, STRING, ENUM, ACTION
}
