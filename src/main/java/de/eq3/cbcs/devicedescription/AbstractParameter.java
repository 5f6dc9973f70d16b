package de.eq3.cbcs.devicedescription;

import de.eq3.cbcs.devicedescription.typeconversion.DefaultTypeConverterFactory;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;

/**
 * Common description of a configuration or state parameter: its name, types, allowed operations,
 * converter and value range.
 */
public abstract class AbstractParameter {

    private final String name;
    private final LogicalType logicalType;
    private final PhysicalType physicalType;
    private final IOOperations ioOperations;
    private final ITypeConverter typeConverter;
    private final Object defaultValue;
    private final Object minValue;
    private final Object maxValue;

    /**
     * @param typeConverter the converter, or null for the default converter of the type pair
     * @throws NoSuchTypeConverterException if no converter is given and there is no default one
     */
    public AbstractParameter(String name, LogicalType logicalType, PhysicalType physicalType, IOOperations ioOperations,
            ITypeConverter typeConverter, Object defaultValue, Object minValue, Object maxValue)
            throws NoSuchTypeConverterException {
        this.name = name;
        this.logicalType = logicalType;
        this.physicalType = physicalType;
        this.ioOperations = ioOperations;
        this.typeConverter = typeConverter != null ? typeConverter
                : DefaultTypeConverterFactory.createDefaultTypeConverter(logicalType, physicalType);
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public String getName() {
        return name;
    }

    public LogicalType getLogicalType() {
        return logicalType;
    }

    public IOOperations getIoOperations() {
        return ioOperations;
    }

    public Object getMinValue() {
        return minValue;
    }

    public Object getMaxValue() {
        return maxValue;
    }

    public ITypeConverter getTypeConverter() {
        return typeConverter;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return name + " [" + logicalType + "/" + physicalType + ", ops=" + ioOperations + ", default=" + defaultValue
            + ", min=" + minValue + ", max=" + maxValue + "]";
    }
}
