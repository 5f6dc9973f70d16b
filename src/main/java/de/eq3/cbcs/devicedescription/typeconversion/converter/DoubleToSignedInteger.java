package de.eq3.cbcs.devicedescription.typeconversion.converter;

/**
 * Floating point number to a two's complement integer of a number of bits, as {@link IntegerToSignedInteger}.
 */
public class DoubleToSignedInteger extends IntegerToSignedInteger {

    public DoubleToSignedInteger(double factor, double offset, int numberOfBits) {
        super(factor, offset, numberOfBits);
    }
}
