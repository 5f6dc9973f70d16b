/*
 * Checks how a ConfigurationParameter places a value at a bit offset, and how
 * ConfigurationDescription groups parameters into lists by list number.
 */
package de.eq3.cbcs.devicedescription;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;

import java.util.HashMap;

import org.junit.Test;

public class ConfigurationParameterTest {

	/**
	 * Every parameter is a readable integer; only the name, list number, index bit and the byte
	 * and bit lengths vary between calls.
	 */
	private static ConfigurationParameter parameter(String name, int list, int indexBit, int lengthBytes, int lengthBits)
			throws Exception {
		return new ConfigurationParameter(name, LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(IOOperations.READ),
			null, list, 0, indexBit, lengthBytes, lengthBits, 0, 0, 4095);
	}

	@Test
	public void valuesAtABitIndexSurviveTheShiftBothWays() throws Exception {
		// 12 bits from bit 4 on: upper byte 0xAB, lower nibble 0xC in the high bits of the next byte
		ConfigurationParameter parameter = parameter("P", 1, 4, 1, 4);
		ITypeConverter converter = parameter.getTypeConverter();
		// Encoding converts first and shifts second; decoding shifts back first and converts
		// second.
		byte[] physical = parameter.shiftLogicalToPhysical(converter.convertLogicalToPhysical(0xABC));
		assertArrayEquals(new byte[] { (byte) 0xAB, (byte) 0xC0 }, physical);
		assertEquals(0xABC, converter.convertPhysicalToLogical(parameter.shiftPhysicalToLogical(physical)));
		// a one byte integer keeps the last byte of the converter's four
		ConfigurationParameter oneByte = parameter("B", 1, 0, 1, 0);
		// 200 is 0xC8, the last of the four bytes 00 00 00 C8.
		assertArrayEquals(new byte[] { (byte) 0xC8 }, oneByte.shiftLogicalToPhysical(oneByte.getTypeConverter().convertLogicalToPhysical(200)));
	}

	@Test
	public void parameterListsLeaveOutTheInternalList() throws Exception {
		HashMap<String, ConfigurationParameter> parameters = new HashMap<>();
		parameters.put("A", parameter("A", 1, 0, 1, 0));
		parameters.put("B", parameter("B", 0, 0, 1, 0));
		parameters.put("C", parameter("C", 1, 0, 1, 0));
		parameters.put("T", parameter("T", ConfigurationParameter.INTERNAL_PARAMETER_LIST_NUMBER, 0, 4, 0));
		ConfigurationDescription description = new ConfigurationDescription(parameters);
		// B is the only parameter in list 0, so list 0 must exist and come first.
		assertEquals(0, (int) description.getParameterLists().firstKey());
		// There are only lists 0 and 1 because the internal list of T is left out, so list 1 holds
		// A and C: four keys minus two.
		assertEquals(2, description.getParameterLists().size());
		assertEquals(parameters.keySet().size() - 2, description.getParameterLists().get(1).size());
		// getParameters still returns all four, T included.
		assertEquals(4, description.getParameters().size());
	}
}
