package de.eq3.cbcs.util.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;

import org.junit.Test;

public class ByteArrayUtilsTest {

	@Test
	public void hexStrings() {
		byte[] id = { 0x3F, (byte) 0xA1, 0x00, (byte) 0xFE };
		assertEquals("3FA100FE", ByteArrayUtils.getHexString(id));
		assertArrayEquals(id, ByteArrayUtils.getBytes("3fa100FE"));
		assertEquals("3FA1-00FE", ByteArrayUtils.convertBytesToKeysString(id));
	}

	@Test
	public void readsIntsAndByteRuns() throws Exception {
		byte[] data = { 0x01, (byte) 0xFF, (byte) 0x80, 0x02 };
		assertEquals(0xFF8002, ByteArrayUtils.readInt(data, 1, 3));
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0x80 }, ByteArrayUtils.readBytes(data, 1, 2));
		assertArrayEquals(new byte[] { 0x02 }, ByteArrayUtils.readToEnd(data, 3));
		assertArrayEquals(new byte[0], ByteArrayUtils.readToEnd(data, 4));
		assertArrayEquals(new byte[] { 0x00, (byte) 0xFF, (byte) 0x80, 0x02 }, ByteArrayUtils.getBytes(0xFF8002, 4));

		ByteBuffer buffer = ByteBuffer.allocate(20);
		buffer.put(data, 0, 2);
		assertArrayEquals(new byte[] { 0x01, (byte) 0xFF }, ByteArrayUtils.getUsedData(buffer));
	}

	@Test
	public void rejectsWrongLengths() {
		byte[] data = { 1, 2, 3 };
		try {
			ByteArrayUtils.readBytes(data, 2, 2);
			fail("read past the end");
		} catch (InvalidParameterLengthException expected) {
		}
		try {
			ByteArrayUtils.readInt(data, 1, 3);
			fail("read past the end");
		} catch (InvalidParameterLengthException expected) {
		}
		try {
			ByteArrayUtils.validateParameterLength(data, 4, "key");
			fail("wrong length accepted");
		} catch (InvalidParameterLengthException expected) {
		}
		try {
			ByteArrayUtils.validateParameterLength(null, 3, "key");
			fail("null accepted");
		} catch (InvalidParameterLengthException expected) {
		}
	}
}
