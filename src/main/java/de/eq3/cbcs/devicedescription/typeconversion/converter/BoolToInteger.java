package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.util.core.ByteArrayUtils;

/**
 * Boolean (or action) to one byte: true is 1, false 0; reading, any value other than 0 is true. With a
 * mask the value is one flag of a register: reading tests the mask bits, true is written as the mask.
 */
public class BoolToInteger implements ITypeConverter {

    private final int mask;

    public BoolToInteger() {
        this(0);
    }

    public BoolToInteger(int mask) {
        this.mask = mask;
    }

    @Override
    public byte[] convertLogicalToPhysical(Object logicalValue) throws ConversionException {
        if (!(logicalValue instanceof Boolean)) {
            throw new ConversionException(BoolToInteger.class, true, new IllegalArgumentException("not a boolean: " + logicalValue));
        }
        return new byte[] { (byte) ((Boolean) logicalValue ? (mask == 0 ? 1 : mask) : 0) };
    }

    @Override
    public Object convertPhysicalToLogical(byte[] physicalValue) throws ConversionException {
        try {
            if (physicalValue.length == 0) {
                throw new IllegalArgumentException("no data");
            }
            int value = ByteArrayUtils.readInt(physicalValue, 0, physicalValue.length);
            return mask == 0 ? value != 0 : (value & mask) != 0;
        } catch (Exception ex) {
            throw new ConversionException(BoolToInteger.class, false, ex);
        }
    }
}
