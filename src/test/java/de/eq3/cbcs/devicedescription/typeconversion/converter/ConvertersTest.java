/*
 * Checks each type converter in both directions, from logical value to bytes and from bytes to
 * logical value, and that bad input in either direction ends in a ConversionException.
 */
package de.eq3.cbcs.devicedescription.typeconversion.converter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;

import org.junit.Test;

public class ConvertersTest {

	private static byte[] bytes(int... values) {
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			data[i] = (byte) values[i];
		}
		return data;
	}

	/**
	 * Both calls must throw ConversionException; any other exception escapes and errors the test.
	 */
	private static void assertRejects(ITypeConverter converter, Object logical, byte[] physical) {
		try {
			converter.convertLogicalToPhysical(logical);
			fail("accepted logical " + logical);
		} catch (ConversionException expected) {
		}
		try {
			converter.convertPhysicalToLogical(physical);
			fail("accepted physical data");
		} catch (ConversionException expected) {
		}
	}

	@Test
	public void booleansAndFlags() throws Exception {
		BoolToInteger bool = new BoolToInteger();
		assertArrayEquals(bytes(1), bool.convertLogicalToPhysical(true));
		assertArrayEquals(bytes(0), bool.convertLogicalToPhysical(false));
		// Reading 200 as true shows that reading does not require the value 1 that writing gives.
		assertEquals(true, bool.convertPhysicalToLogical(bytes(200)));
		BoolToInteger flag = new BoolToInteger(0x10);
		// With mask 0x10 only that bit counts: 0x13 has it set, 0xEF has it clear, and true writes
		// just the mask.
		assertEquals(true, flag.convertPhysicalToLogical(bytes(0x13)));
		assertEquals(false, flag.convertPhysicalToLogical(bytes(0xEF)));
		assertArrayEquals(bytes(0x10), flag.convertLogicalToPhysical(true));
		// An Integer instead of a Boolean and an empty array are both refused.
		assertRejects(bool, 1, new byte[0]);
	}

	@Test
	public void unsignedNumbersWithFactorAndOffset() throws Exception {
		IntegerToInteger quarterHours = new IntegerToInteger(1.0 / 15.0, 0.0);
		// The logical value is multiplied by the factor: 120 / 15 is 8, written as four big-endian
		// bytes, and reading turns 8 back into 120.
		assertArrayEquals(bytes(0, 0, 0, 8), quarterHours.convertLogicalToPhysical(120));
		assertEquals(120, quarterHours.convertPhysicalToLogical(bytes(8)));
		IntegerToInteger profile = new IntegerToInteger(1.0, -1.0);
		// With offset -1, 3 becomes 2, and physical 0 reads back as 1.
		assertArrayEquals(bytes(0, 0, 0, 2), profile.convertLogicalToPhysical(3));
		assertEquals(1, profile.convertPhysicalToLogical(bytes(0)));
		// Three 0xFF bytes read unsigned as 0xFFFFFF, and 0xFFFFFFFE survives a round trip as a
		// long.
		assertEquals(0xFFFFFF, new IntegerToInteger().convertPhysicalToLogical(bytes(0xFF, 0xFF, 0xFF)));
		IntegerToInteger plain = new IntegerToInteger();
		assertEquals(0xFFFFFFFEL, plain.convertPhysicalToLogical(plain.convertLogicalToPhysical(0xFFFFFFFEL)));
		// Logical 0 would give physical -1, and five bytes are refused.
		assertRejects(profile, 0, bytes(1, 2, 3, 4, 5));
		assertRejects(profile, "3", new byte[0]);

		DoubleToInteger temperature = new DoubleToInteger(2.0, 0.0);
		// 21.5 times 2 is 43, and the step is one over the factor, 0.5.
		assertArrayEquals(bytes(0, 0, 0, 43), temperature.convertLogicalToPhysical(21.5));
		assertEquals(21.5, temperature.convertPhysicalToLogical(bytes(43)));
		assertEquals(0.5, temperature.getStepGranularity(), 0.0);
		// -0.5 would give physical -1 and is refused.
		assertRejects(temperature, -0.5, new byte[0]);
	}

	@Test
	public void signedNumbers() throws Exception {
		IntegerToSignedInteger rssi = new IntegerToSignedInteger(1.0, 0.0, 8);
		// -56 in 8-bit two's complement is 256 - 56 = 200, which is 0xC8.
		assertArrayEquals(bytes(0xC8), rssi.convertLogicalToPhysical(-56));
		assertEquals(-56.0, rssi.convertPhysicalToLogical(bytes(0xC8)));
		IntegerToSignedInteger utcOffset = new IntegerToSignedInteger(1.0 / 15.0, 0.0, 7);
		// -180 / 15 is -12, and in 7 bits 128 - 12 = 116, which is 0x74.
		assertArrayEquals(bytes(0x74), utcOffset.convertLogicalToPhysical(-180));
		assertEquals(-180.0, (Double) utcOffset.convertPhysicalToLogical(bytes(0x74)), 1e-9);
		IntegerToSignedInteger twelveBits = new IntegerToSignedInteger(1.0, 0.0, 12);
		// -2000 in 12 bits is 4096 - 2000 = 2096, which is 0x830, written as 08 30.
		assertArrayEquals(bytes(0x08, 0x30), twelveBits.convertLogicalToPhysical(-2000));
		assertEquals(-2000.0, twelveBits.convertPhysicalToLogical(bytes(0x08, 0x30)));
		// 128 is above the 8-bit maximum of 127; -975 / 15 = -65 is below the 7-bit minimum of
		// -64.
		assertRejects(rssi, 128, new byte[0]);
		assertRejects(utcOffset, -975, new byte[0]);

		DoubleToSignedInteger actualTemperature = new DoubleToSignedInteger(10.0, 0.0, 16);
		// -12.3 times 10 is -123, which is 0xFF85 in 16 bits; 0x7FFF is 32767, the largest value,
		// read as 3276.7, so 3276.8 is refused.
		assertArrayEquals(bytes(0xFF, 0x85), actualTemperature.convertLogicalToPhysical(-12.3));
		assertEquals(-12.3, (Double) actualTemperature.convertPhysicalToLogical(bytes(0xFF, 0x85)), 1e-9);
		assertEquals(3276.7, (Double) actualTemperature.convertPhysicalToLogical(bytes(0x7F, 0xFF)), 1e-9);
		assertRejects(actualTemperature, 3276.8, new byte[0]);
	}

	@Test
	public void enums() throws Exception {
		StringEnumToInteger linear = new StringEnumToInteger(new String[] { "S", "M", "H", "D" }, 1);
		// With offset 1, H at index 2 writes 3, and 4 reads as index 3, D.
		assertArrayEquals(bytes(3), linear.convertLogicalToPhysical("H"));
		assertEquals("D", linear.convertPhysicalToLogical(bytes(4)));
		StringEnumToInteger sparse = new StringEnumToInteger(new String[] { "STATUS", "ANY" }, new int[] { 0x05, 0xFF });
		assertArrayEquals(bytes(0xFF), sparse.convertLogicalToPhysical("ANY"));
		assertEquals("ANY", sparse.convertPhysicalToLogical(bytes(0xFF)));
		// physical values beyond the names, also with the sign bit set
		assertRejects(linear, new Object(), bytes(0x80));
		try {
			// 5 would be index 4, past the four names.
			linear.convertPhysicalToLogical(bytes(5));
			fail();
		} catch (ConversionException expected) {
		}
	}

	@Test
	public void dates() throws Exception {
		DateStringToInteger date = new DateStringToInteger();
		byte[] physical = date.convertLogicalToPhysical("2130_07_14 13:35");
		assertArrayEquals(bytes(81, 0x80 | 14, 7, 130), physical);
		// A date string must read back unchanged from the four bytes it is written as.
		assertEquals("2130_07_14 13:35", date.convertPhysicalToLogical(physical));
		assertEquals("2000_01_01 00:00", date.convertPhysicalToLogical(bytes(0, 1, 1, 0)));
		// A string with another layout and a three-byte array are refused.
		assertRejects(date, "14.07.2130", bytes(81, 14, 7));
	}

	@Test
	public void versions() throws Exception {
		VersionStringToInteger version = new VersionStringToInteger();
		// Each part takes one byte; 256 does not fit a byte, and two parts or four bytes are
		// refused.
		assertArrayEquals(bytes(1, 2, 255), version.convertLogicalToPhysical("1.2.255"));
		assertEquals("1.2.255", version.convertPhysicalToLogical(bytes(1, 2, 255)));
		assertRejects(version, "1.256.0", bytes(1, 2));
		assertRejects(version, "1.2", bytes(1, 2, 3, 4));
	}
}
