package de.eq3.cbcs.devicedescription.typeconversion;

/**
 * A value could not be converted: wrong type, malformed or out of the physical range.
 */
public class ConversionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param converter the converter that failed
     * @param logicalToPhysical the direction of the failed conversion
     * @param cause the cause, may be null
     */
    public ConversionException(Class<?> converter, boolean logicalToPhysical, Exception cause) {
        super(converter.getSimpleName() + ": conversion " + (logicalToPhysical ? "logical to physical" : "physical to logical")
            + " failed" + (cause != null ? ": " + cause.getMessage() : ""), cause);
    }
}
