/*
 * Builds a new converter for a pair of logical and physical data-point types through a nested
 * switch, first on the logical type and then on the physical type. A pair can only succeed when
 * the physical type is INTEGER, and then only for the FLOAT, INTEGER, BOOLEAN and ACTION logical
 * types. Every other pair throws NoSuchTypeConverterException carrying both types. Each successful
 * call returns a fresh converter built with no arguments.
 */
package de.eq3.cbcs.devicedescription.typeconversion;

import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.typeconversion.converter.BoolToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToInteger;

/**
 * Factory for generating default converters.
 *
 *
 */
public class DefaultTypeConverterFactory {

    /**
     * Constructs a default {@link ITypeConverter} based on
     * the provided pair of types.
     *
     * Note: only FLOAT to INTEGER, INTEGER to INTEGER, BOOLEAN to INTEGER and
     * ACTION to INTEGER are supported.
     *
     * @throws de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException
     *         if no converter exists for the pair of types
     */

    public static ITypeConverter createDefaultTypeConverter(
            LogicalType logical,
            PhysicalType physical)
            throws NoSuchTypeConverterException {

        // Switching on a null logical type throws NullPointerException before any lookup happens.
        // The inner switches act the same way for a null physical type.
        switch(logical) {
            case FLOAT:
                switch (physical) {
                    case INTEGER:
                        return new DoubleToInteger();
                    default:
                        throw new NoSuchTypeConverterException(logical, physical);
                }
            case INTEGER:
                switch (physical) {
                    case INTEGER:
                        return new IntegerToInteger();
                    default:
                        throw new NoSuchTypeConverterException(logical, physical);
                }
            case BOOLEAN:
                switch (physical) {
                    case INTEGER:
                        return new BoolToInteger();
                    default:
                        throw new NoSuchTypeConverterException(logical, physical);
                }
            // STRING and ENUM have no default converter for any physical type, so they throw
            // without looking at the physical type.
            case STRING:
                throw new NoSuchTypeConverterException(logical, physical);
            case ENUM:
                throw new NoSuchTypeConverterException(logical, physical);
            case ACTION:
                switch (physical) {
                    case INTEGER:
                        // ACTION shares the boolean converter, so an action value is encoded
                        // exactly like a BOOLEAN to INTEGER value.
                        return new BoolToInteger();
                    default:
                        throw new NoSuchTypeConverterException(logical, physical);
                }
            // Reached by any logical type not listed above.
            default:
                throw new NoSuchTypeConverterException(logical, physical);
        }
    }

}
