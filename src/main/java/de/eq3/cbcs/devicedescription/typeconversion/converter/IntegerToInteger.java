/*
 * Scales numbers linearly between logical values and unsigned 32-bit physical values. Writing
 * multiplies, adds the offset, rounds and checks the range. Reading masks the bytes to unsigned
 * and undoes the scale in toLogical, which subclasses reuse.
 */
package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.INumberTypeConverter;
import de.eq3.cbcs.util.core.ByteArrayUtils;

/**
 * Integer to unsigned integer: physical = round(logical * factor + offset), as 4 bytes big-endian (a
 * configuration parameter keeps the bytes it needs); reading takes 1 to 4 bytes.
 */
public class IntegerToInteger implements INumberTypeConverter {

    /**
     * The largest unsigned 32-bit value, used as the write limit and as the read mask.
     */
    private static final long MAX_PHYSICAL = 0xFFFFFFFFL;

    private final double factor;
    private final double offset;

    public IntegerToInteger() {
        this(1.0, 0.0);
    }

    public IntegerToInteger(double factor, double offset) {
        this.factor = factor;
        this.offset = offset;
    }

    @Override
    public byte[] convertLogicalToPhysical(Object logicalValue) throws ConversionException {
        try {
            // Math.round rounds halves up: 0.4975 with factor 200 gives 99.5, written as 100. A
            // null or non-Number input fails here and is wrapped below.
            long value = Math.round(((Number) logicalValue).doubleValue() * factor + offset);
            if (value < 0 || value > MAX_PHYSICAL) {
                throw new IllegalArgumentException(logicalValue + " is out of the physical range");
            }
            // The cast keeps the low 32 bits, so 4294967295 becomes the int -1 with the same bits.
            return ByteArrayUtils.getBytes((int) value, 4);
        } catch (Exception ex) {
            // getClass() names the subclass that failed, such as DoubleToInteger.
            throw new ConversionException(getClass(), true, ex);
        }
    }

    @Override
    public Object convertPhysicalToLogical(byte[] physicalValue) throws ConversionException {
        long value = Math.round(toLogical(physicalValue));
        // a value beyond the int range (four bytes above 2^31) stays a Long
        return value == (int) value ? (Object) (int) value : (Object) value;
    }

    /**
     * @return (physical - offset) / factor
     */
    protected double toLogical(byte[] physicalValue) throws ConversionException {
        try {
            if (physicalValue.length == 0) {
                throw new IllegalArgumentException("no data");
            }
            // The mask reads the int as unsigned, so an int of -1 becomes 4294967295.
            long value = ByteArrayUtils.readInt(physicalValue, 0, physicalValue.length) & MAX_PHYSICAL;
            return (value - offset) / factor;
        } catch (Exception ex) {
            throw new ConversionException(getClass(), false, ex);
        }
    }

    @Override
    public double getStepGranularity() {
        // With factor 200 one physical step is 0.005 logical; with factor 10 it is 0.1.
        return 1.0 / factor;
    }
}
