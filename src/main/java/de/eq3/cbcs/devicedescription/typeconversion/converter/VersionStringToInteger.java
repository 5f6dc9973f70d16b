/*
 * Converts a "major.minor.patch" string to three bytes and back. Each part is parsed as a decimal
 * int and must lie from 0 to 255.
 */
package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;

/**
 * Version string "major.minor.patch" to three bytes, each part 0 to 255.
 */
public class VersionStringToInteger implements ITypeConverter {

    @Override
    public byte[] convertLogicalToPhysical(Object logicalValue) throws ConversionException {
        try {
            // The limit -1 keeps trailing empty parts, so "1.2." has three parts, and parseInt
            // then rejects the empty one; "1.2" has two and is rejected.
            String[] parts = ((String) logicalValue).split("\\.", -1);
            if (parts.length != 3) {
                throw new IllegalArgumentException("not major.minor.patch: " + logicalValue);
            }
            byte[] data = new byte[3];
            for (int i = 0; i < 3; i++) {
                int part = Integer.parseInt(parts[i]);
                if (part < 0 || part > 255) {
                    throw new IllegalArgumentException("version part out of range: " + part);
                }
                data[i] = (byte) part;
            }
            return data;
        } catch (Exception ex) {
            // A non-String input fails its cast and is wrapped here, like the parse and range
            // errors.
            throw new ConversionException(VersionStringToInteger.class, true, ex);
        }
    }

    @Override
    public Object convertPhysicalToLogical(byte[] physicalValue) throws ConversionException {
        if (physicalValue.length != 3) {
            // Any length other than 3, including empty, fails with no cause.
            throw new ConversionException(VersionStringToInteger.class, false, null);
        }
        // Masking with 0xFF reads each byte as unsigned, so byte -1 prints as 255.
        return (physicalValue[0] & 0xFF) + "." + (physicalValue[1] & 0xFF) + "." + (physicalValue[2] & 0xFF);
    }
}
