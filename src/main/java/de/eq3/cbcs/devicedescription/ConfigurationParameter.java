/*
 * Extends AbstractParameter with the parameter's position in a device parameter list: the list
 * number, the byte and bit offset, and the byte and bit length. The two shift methods move raw
 * bytes between a right-aligned logical value and the physical layout offset by indexBit. Both
 * treat arrays as big-endian, with index 0 as the most significant byte.
 */
package de.eq3.cbcs.devicedescription;

import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;

public class ConfigurationParameter extends AbstractParameter {

	public static final int INTERNAL_PARAMETER_LIST_NUMBER = -1;
	
    private final int listNumber;
    private final int indexByte;
    private final int indexBit;
    private final int lengthByte;
    private final int lengthBit;

    /**
     * Entry n has the low n bits set, for n from 0 to 8. indexBit and lengthBit index this table,
     * so they must stay within 0..8.
     */
    private static final byte[] bitMaks = new byte[]{ 0,(byte)(1),(byte)(3),(byte)(7),(byte)(15),(byte)(31),(byte)(63),(byte)(127),(byte)(255) };
    
    
    public ConfigurationParameter(String channelParameter, LogicalType logicalType, PhysicalType physicalType,
            IOOperations ioOperations, ITypeConverter typeConverter, int listNumber, int indexByte, int indexBit,
            int lengthBytes, int lengthBits, Object defaultValue, Object minValue, Object maxValue) throws NoSuchTypeConverterException {
        super(channelParameter, logicalType, physicalType, ioOperations, typeConverter, defaultValue, minValue, maxValue);
        this.listNumber = listNumber;
        this.indexByte = indexByte;
        this.indexBit = indexBit;
        lengthByte = lengthBytes;
        lengthBit = lengthBits;
    }

    public int getListNumber() {
        return listNumber;
    }

    public int getIndexByte() {
        return indexByte;
    }

    public int getIndexBit() {
        return indexBit;
    }

    public int getLengthByte() {
        return lengthByte;
    }

    public int getLengthBit() {
        return lengthBit;
    }
    

    
    //Logical data to physical data
    public byte[] shiftLogicalToPhysical(byte[] data){
    	byte[] out;
    	// Output size in bytes. For example, lengthByte 0, lengthBit 4 and indexBit 6 give 1 byte
    	// for the bits, plus 1 more because 6 + 4 > 8, for 2 in total.
    	int length = lengthByte;
    	if(lengthBit > 0 || indexBit > 0){length++;} //If there is a bit index or bits at all add one byte
    	if(indexBit+lengthBit > 8){length++;}       //If there is an overlap add another byte
    	
    	out = new byte[length];
    	
    	byte[] dataShifted = out;
    	int corrIndexByte = length-1;
    	
    	// Walks backward so the last input byte lands in the last output byte. A shorter input
    	// leaves the leading output bytes zero, and a longer input has its leading bytes dropped.
    	for(int i = corrIndexByte ; i >= 0 && data.length-length+i >= 0; i--){
    		if(indexBit > 0){
    			
    			dataShifted[i] |= (byte)(data[i+data.length-length] << indexBit);

    			if(i != 0){
	    			// The mask removes the copies of the sign bit that >> adds for negative bytes.
	    			// For example, indexBit 3 and input 0xFF give 0xF8 in byte i and 0x07 carried
	    			// into byte i-1.
	    			dataShifted[i-1] |= (byte)((data[i+data.length-length] >> (8-indexBit) ) & bitMaks[indexBit]);
    			}
    		}else{
    			dataShifted[i] = data[i+data.length-length];
    		}
    	}
    	
    	return dataShifted;
    }
    
    //Physical data to logical data
    public byte[] shiftPhysicalToLogical(byte[] data){
    	byte[] out;
    	int length = data.length;
    	
    	out = new byte[length];
    	
    	byte[] dataShifted = out;
    	
    	for(int i = 0 ; i < length; i++){
    		if(indexBit > 0){
    			
    			// & 0xFF stops sign extension before the right shift. For example, indexBit 3
    			// turns 0xF8 into 0x1F, and the low 3 bits move to the top of the next byte.
    			dataShifted[i] |= (byte)((data[i] & 0xFF) >> indexBit);

    			if(i < length-1){
	    			dataShifted[i+1] |= (byte)(data[i] << (8-indexBit) );
    			}
    		}else{
    			dataShifted[i] = data[i];
    		}
    	}
    	// Clears the bits above the field in the most significant byte. For example, with
    	// lengthBit 4, 0x1F becomes 0x0F. When lengthBit is 0 the first byte is kept whole.
    	if(lengthBit != 0){
    		dataShifted[0] &= bitMaks[lengthBit];
    	}
    	return dataShifted;
    		
    }

}
