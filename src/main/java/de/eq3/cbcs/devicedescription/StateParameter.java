/*
 * Extends AbstractParameter with four byte fields that are set once at construction and are only
 * read back through getters. The four constructors form a ladder. Each passes the same eight
 * common values to the superclass, which may throw NoSuchTypeConverterException. Each then stores
 * the bytes it is given and sets every byte it is not given to 0, except the direct execution
 * code, which falls back to NOT_WRITEABLE_EXECUTION_CODE when absent.
 */
package de.eq3.cbcs.devicedescription;

import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;

public class StateParameter extends AbstractParameter {
    
    /**
     * The cast keeps only the low eight bits, so the stored value is -1 as a signed byte; the
     * constructor that takes no byte arguments assigns it.
     */
    public static final byte NOT_WRITEABLE_EXECUTION_CODE = (byte) 0xFF;
    
    private final byte directExecutionCode;
    private final byte dataIndex;
    private final byte dataType;
    private final byte dataTypeOccurrence;
    
    /**
     * Used when the parameter carries no byte data: the execution code becomes -1 and data index,
     * data type and occurrence all become 0.
     */
    public StateParameter(String channelParameter,
            LogicalType logicalType, PhysicalType physicalType,
            IOOperations ioOperations, ITypeConverter typeConverter,
            Object defaultValue, Object minimum, Object maximum) throws NoSuchTypeConverterException {
        super(channelParameter, logicalType, physicalType, ioOperations,
                typeConverter, defaultValue, minimum, maximum);
        this.directExecutionCode = NOT_WRITEABLE_EXECUTION_CODE;
        this.dataIndex = 0;
        this.dataType = 0;
        this.dataTypeOccurrence = 0;
    }
    
    /**
     * Takes an explicit execution code and data index, while data type and occurrence stay 0.
     */
    public StateParameter(String channelParameter,
            LogicalType logicalType, PhysicalType physicalType,
            IOOperations ioOperations, ITypeConverter typeConverter,
            Object defaultValue, Object minimum, Object maximum,
            byte directExecutionCode, byte dataIndex) throws NoSuchTypeConverterException {
        super(channelParameter, logicalType, physicalType, ioOperations,
                typeConverter, defaultValue, minimum, maximum);
        this.directExecutionCode = directExecutionCode;
        this.dataIndex = dataIndex;
        this.dataType = 0;
        this.dataTypeOccurrence = 0;
    }
    
    /**
     * Same as the two-byte constructor with the data type added, so only the occurrence stays 0.
     */
    public StateParameter(String channelParameter,
            LogicalType logicalType, PhysicalType physicalType,
            IOOperations ioOperations, ITypeConverter typeConverter,
            Object defaultValue, Object minimum, Object maximum,
            byte directExecutionCode, byte dataIndex, byte dataType) throws NoSuchTypeConverterException {
        super(channelParameter, logicalType, physicalType, ioOperations,
                typeConverter, defaultValue, minimum, maximum);
        this.directExecutionCode = directExecutionCode;
        this.dataIndex = dataIndex;
        this.dataType = dataType;
        this.dataTypeOccurrence = 0;
    }
    
    /**
     * Sets all four bytes from its arguments, so passing NOT_WRITEABLE_EXECUTION_CODE here gives
     * the same execution code as the first constructor.
     */
    public StateParameter(String channelParameter,
            LogicalType logicalType, PhysicalType physicalType,
            IOOperations ioOperations, ITypeConverter typeConverter,
            Object defaultValue, Object minimum, Object maximum,
            byte directExecutionCode, byte dataIndex, byte dataType, byte dataTypeOccurrence) throws NoSuchTypeConverterException {
        super(channelParameter, logicalType, physicalType, ioOperations,
                typeConverter, defaultValue, minimum, maximum);
        this.directExecutionCode = directExecutionCode;
        this.dataIndex = dataIndex;
        this.dataType = dataType;
        this.dataTypeOccurrence = dataTypeOccurrence;
    }

    /**
     * Returns -1 for parameters built by the first constructor; compare against
     * NOT_WRITEABLE_EXECUTION_CODE, because the int literal 0xFF is 255 and never equals a byte
     * value.
     */
    public byte getDirectExecutionCode() {
        return directExecutionCode;
    }

    public byte getDataIndex() {
        return dataIndex;
    }

    public byte getDataType() {
        return dataType;
    }

    public byte getDataTypeOccurrence() {
        return dataTypeOccurrence;
    }
    
}
