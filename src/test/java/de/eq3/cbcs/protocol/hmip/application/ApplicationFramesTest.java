/*
 * Parses application frames from hex, checks their decoded fields and the bytes they serialize to.
 * The last test builds an answer frame and a time frame through the factory and compares their
 * full raw bytes. A status frame read in the compact channel form is written back in the longer
 * per-entry form, so its payload differs from the input.
 */
package de.eq3.cbcs.protocol.hmip.application;

import static de.eq3.cbcs.protocol.hmip.Frames.APP;
import static de.eq3.cbcs.protocol.hmip.Frames.bytes;
import static de.eq3.cbcs.protocol.hmip.Frames.parse;
import static de.eq3.cbcs.protocol.hmip.Frames.payload;
import static de.eq3.cbcs.protocol.hmip.Frames.raw;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;

import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

public class ApplicationFramesTest {

	@Test
	public void statusFrameDecodesValuesAndRebuildsThemUncompressed() throws Exception {
		// content format 1: one channel (03) for all values; the extension type 0xFF carries no value
		StatusFrame frame = (StatusFrame) parse(APP + "05 18 81 C8 03 02 C8 02 64 FF");

		assertTrue(frame.isLowBat());
		assertEquals((byte) 0xC8, frame.getRssiValue());
		List<StatusData> data = frame.getStatusData();
		assertEquals(3, data.size());
		assertEquals(StatusDataType.LEVEL, data.get(1).getType());
		assertEquals(3, data.get(1).getChannelIndex());
		assertEquals(2, data.get(1).getNumberOfOccurence());
		assertArrayEquals(bytes("64"), data.get(1).getValueData());
		assertEquals(StatusDataType.EXTENSION, data.get(2).getType());
		// In the output, the shared channel 03 of the input is written after each entry's type
		// byte, and the first byte 81 becomes 80, so the 8 input bytes grow to 10.
		assertEquals("80C8" + "0203C8" + "020364" + "FF03", payload(frame));
	}

	@Test
	public void switchAndLevelCommandsDecodeTheirFields() throws Exception {
		// The assertions fit a first byte with low battery in bit 7, long press in bit 6 and the
		// channel in the low bits. C3 = 1100 0011 gives all three with channel 3, 43 clears only
		// bit 7, and 05 clears bit 6 with channel 5.
		UnconditionalSwitchCommandFrame unconditional = (UnconditionalSwitchCommandFrame) parse(APP + "08 1A C3 2A");
		ConditionalSwitchCommandFrame conditional = (ConditionalSwitchCommandFrame) parse(APP + "09 1B 05 2B 64");
		LevelCommandFrame level = (LevelCommandFrame) parse(APP + "0A 1C 43 2C C8");

		assertTrue(unconditional.isLowBat());
		assertTrue(unconditional.isLongPress());
		assertEquals(3, unconditional.getChannelNumber());
		assertEquals(0x2A, unconditional.getKeystrokeCounter());
		assertFalse(conditional.isLongPress());
		assertEquals(5, conditional.getChannelNumber());
		assertEquals(0x64, conditional.getDecisionValue());
		assertFalse(level.isLowBat());
		assertTrue(level.isLongPress());
		assertEquals(0x2C, level.getKeystrokeCounter());
		// & 0xFF turns the signed byte C8 (-56) into 200 so it can match 0xC8.
		assertEquals(0xC8, level.getLevel() & 0xFF);
	}

	@Test
	public void serviceFrameWithLongServiceDataIsEncodedAgain() throws Exception {
		// 24 bytes of service data; the payload must return the leading 01 and all 24 bytes
		// unchanged.
		String data = "0102030405060708090A0B0C0D0E0F101112131415161718";
		ServiceFrame frame = (ServiceFrame) parse(APP + "20 11 01" + data);
		assertEquals("01" + data, payload(frame));
	}

	@Test
	public void answerAndTimeFramesOfTheServerHaveTheDocumentedBytes() throws Exception {
		byte[] ap = bytes("000000");
		byte[] device = bytes("1A2B3C");
		// security enabled (inserted by the radio module), data pending = stay awake
		AnswerFrame answer = HomeMaticIPFrameFactory.createAnswer(ap, device, true, (byte) 0x17, false, AnswerType.ACK);
		// The access point address comes first in the header, before the device address, so the
		// access point is the source; the secured frame starts with 10 where the unsecured
		// prefixes start with 00.
		assertEquals("10008E" + "000000" + "1A2B3C" + "42" + "17" + "00", raw(answer));

		TimeInfoFrame time = HomeMaticIPFrameFactory.createCurrentTimeFrame(ap, device, false, (byte) 0x20,
				new GregorianCalendar(2018, GregorianCalendar.JUNE, 15, 12, 30, 5));
		// 2018-06, Friday (5) and 15th, 12:30:05
		assertEquals("10008E" + "000000" + "1A2B3C" + "23" + "20" + "00" + "12" + "06" + "AF" + "0C1E05", raw(time));
	}
}
