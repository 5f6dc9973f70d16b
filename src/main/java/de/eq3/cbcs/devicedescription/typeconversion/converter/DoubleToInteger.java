package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;

/**
 * Floating point number to unsigned integer, as {@link IntegerToInteger}, read as a Double.
 */
public class DoubleToInteger extends IntegerToInteger {

    public DoubleToInteger() {
        super();
    }

    public DoubleToInteger(double factor, double offset) {
        super(factor, offset);
    }

    @Override
    public Object convertPhysicalToLogical(byte[] physicalValue) throws ConversionException {
        return toLogical(physicalValue);
    }
}
