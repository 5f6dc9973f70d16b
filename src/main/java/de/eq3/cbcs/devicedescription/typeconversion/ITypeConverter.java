package de.eq3.cbcs.devicedescription.typeconversion;

/**
 * Converts a parameter value between its logical (API) form and its physical (device) bytes, big-endian.
 */
public interface ITypeConverter {

    byte[] convertLogicalToPhysical(Object logicalValue) throws ConversionException;

    Object convertPhysicalToLogical(byte[] physicalValue) throws ConversionException;
}
