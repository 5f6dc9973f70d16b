package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;

public class StringEnumToInteger implements ITypeConverter {


    private String[] enumStrings = null;
    private int[] enumValues = null;
    private int offset = 0;

    /**
     * Constructs ITypeConverter to convert an enum construct
     * such as:
     *
     <ENUM ID="WT_PROGMODE">
        <STRG_VALUE ID="P1" VALUE="P1" />
        <STRG_VALUE ID="P2" VALUE="P2" />
        <STRG_VALUE ID="P3" VALUE="P3" />
     </ENUM>
     * {@link de.eq3.cbcs.devicedescription.DataPointEnumType}
     *
     * This converter converts between logical values
     * taken from enumStrings and physical values of type
     * unsigned 1-Byte int. Here idx of enumStrings represents
     * the physical value of this logical value.
     * In this example the following conversions are thus applied:
     * P1 == 0, P2 == 1, P3 == 2.
     */
    public StringEnumToInteger(String[] enumStrings) {
        this.enumStrings = enumStrings;
    }

    public StringEnumToInteger(String[] enumStrings, int offset) {
        this.enumStrings = enumStrings;
        this.offset = offset;
    }

    /**
     * Used for non linear enum values.
     */
    public StringEnumToInteger(String[] enumStrings, int[] enumValues) {
        this.enumStrings = enumStrings;
        this.enumValues = enumValues;
    }


    public String[] getEnumString() {
        return this.enumStrings;
    }

    @Override
    public byte[] convertLogicalToPhysical(Object logicalValue) throws ConversionException {
        byte[] b = new byte[1];
        b[0] = 0;
        for (byte i = 0; i < this.enumStrings.length; ++i) {
            if (this.enumStrings[i].equals(logicalValue)) {
                if(this.enumValues != null) {
                    b[0] = (byte)this.enumValues[i];
                } else {
                    b[0] = (byte)(i + offset);
                }
                return b;
            }
        }
        throw new ConversionException(StringEnumToInteger.class, true, null);
    }

    @Override
    public Object convertPhysicalToLogical(byte[] physicalValue) throws ConversionException {
        Object ret = null;
        if(physicalValue.length != 1) {
            throw new ConversionException(StringEnumToInteger.class, false, null);
        }
        if(this.enumValues != null) {
            for (byte i = 0; i < this.enumValues.length; ++i) {
                if (this.enumValues[i] == (physicalValue[0] & 0xff)) {
                    ret = this.enumStrings[i];
                    break;
                }
            }
            if (ret == null) {
                throw new ConversionException(StringEnumToInteger.class, false, null);
            }
        } else {
            int index = (physicalValue[0] & 0xff) - offset;
            if (index < 0 || index >= this.enumStrings.length) {
                throw new ConversionException(StringEnumToInteger.class, false, null);
            }
            ret = this.enumStrings[index];
        }
        return ret;
    }
}
