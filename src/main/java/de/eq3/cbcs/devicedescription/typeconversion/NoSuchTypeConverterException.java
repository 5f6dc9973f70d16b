package de.eq3.cbcs.devicedescription.typeconversion;

import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;

/**
 * There is no default converter for a pair of types.
 */
public class NoSuchTypeConverterException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoSuchTypeConverterException(LogicalType logical, PhysicalType physical) {
        super("No default type converter from " + logical + " to " + physical);
    }
}
