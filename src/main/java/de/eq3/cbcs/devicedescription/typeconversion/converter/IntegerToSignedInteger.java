/*
 * Converts between a numeric logical value and a big-endian two's-complement integer of
 * numberOfBits bits. The scaling is linear: physical = round(logical * factor + offset), and
 * logical = (physical - offset) / factor on the way back. Encoding rounds half away from zero,
 * rejects values outside the signed range and writes the fewest whole bytes. Decoding packs the
 * bytes into an int and sign-extends from bit numberOfBits - 1. Any failure in either direction is
 * wrapped in ConversionException.
 */
package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.INumberTypeConverter;

public class IntegerToSignedInteger implements INumberTypeConverter {

    /**
     * BIT_MASK[n] keeps the low n bits. It is only indexed with numberOfBits % 8 when that is
     * non-zero, so entry 0 is never read.
     */
    private static final byte[] BIT_MASK = {0x00, 0x01, 0x03, 0x07, 0x0f, 0x1f, 0x3f, 0x7f};

    private final double factor;
    private final double offset;
    private final int numberOfBits;

    public IntegerToSignedInteger(double factor, double offset, int numberOfBits) {
        this.factor=factor;
        this.offset=offset;
        this.numberOfBits=numberOfBits;
    }

    @Override
    public byte[] convertLogicalToPhysical(Object logicalValue)
            throws ConversionException {
        try {
            double d = ((Number)logicalValue).doubleValue();
            d *= factor;
            d += offset;

            //round half away from zero
            if(d>=0){
                // The cast below truncates toward zero, so shifting by 0.5 first rounds half away
                // from zero. For example, 2.5 becomes 3 and -2.5 becomes -3, while -2.4 becomes
                // -2.9 and then -2.
                d=d+0.5;
            } else {
                d=d-0.5;
            }
            int value = (int) d;
            // Signed range check; for 8 bits the accepted values are -128 to 127.
            if (value < -(1 << (numberOfBits - 1)) || value >= (1 << (numberOfBits - 1))) {
                throw new IllegalArgumentException(logicalValue + " is out of the physical range");
            }

            // Rounds the bit count up to whole bytes, e.g. 12 bits need 2 bytes.
            int byteLenth = numberOfBits / 8;
            if((numberOfBits % 8) != 0){
                byteLenth +=1;
            }
            byte[] b = new byte[byteLenth];
            for(int i = byteLenth - 1; i >= 0; --i) {

                //Mask the first (most significant) byte if the bit count is not a multiple of 8
                if((numberOfBits % 8)!=0 && i == 0){
                    // Clears the unused high bits of the leading byte. For 12 bits and value -1
                    // the result is 0x0f 0xff.
                    b[i] = (byte) (value & BIT_MASK[numberOfBits % 8]);
                } else {
                    b[i] = (byte) (value & 0xff);
                }
                // The arithmetic shift keeps negative values negative while the remaining bytes
                // are filled.
                value >>= 8;
            }

            return b;
        }
        catch(Exception ex) {
            throw new ConversionException(IntegerToSignedInteger.class, true, ex);
        }
    }

    @Override
    public Object convertPhysicalToLogical(byte[] physicalValue)
            throws ConversionException {
        try {
            if (physicalValue.length == 0) {
                throw new ArrayIndexOutOfBoundsException(0);
            }
            int iValue = 0;
            // Bytes are read most significant first; with more than four bytes the earliest ones
            // shift out of the int.
            for (int i = 0; i < physicalValue.length; ++i) {
                iValue <<= 8;
                iValue |= physicalValue[i] & 0xff;
            }
            //Check if MSB is set  and extend
            if((iValue & (1 << (numberOfBits - 1))) != 0) {
                // Sign-extends from bit numberOfBits - 1. For 12 bits, 0x0f 0xff gives 0xfff,
                // which becomes -1 once the higher bits are set.
                iValue |= (0xffff_ffff << numberOfBits);
            }
            double d = iValue;
            // Double division does not throw, so a factor of 0 yields infinity or NaN here rather
            // than a ConversionException.
            d = (d - offset) / factor;
            return d;
        }
        catch (Exception ex) {
            throw new ConversionException(IntegerToSignedInteger.class, false, ex);
        }
    }

    @Override
    public double getStepGranularity() {
        // The logical size of one physical step, e.g. factor 10 gives 0.1.
        return 1.0 / factor;
    }
}
