/*
 * Checks over-the-air update frames. Parsed update-do and status frames must expose their fields
 * and serialize back to their input. Frames built by the factory for the update steps (init, data,
 * continue, end and do) must carry the expected payload bytes, and the data frame must give the
 * same bytes each time it is serialized.
 */
package de.eq3.cbcs.protocol.hmip.application.otau;

import static de.eq3.cbcs.protocol.hmip.Frames.APP;
import static de.eq3.cbcs.protocol.hmip.Frames.bytes;
import static de.eq3.cbcs.protocol.hmip.Frames.parse;
import static de.eq3.cbcs.protocol.hmip.Frames.payload;
import static de.eq3.cbcs.protocol.hmip.Frames.raw;
import static org.junit.Assert.assertEquals;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import org.junit.Test;

public class OTAUFrameTest {

	@Test
	public void updateDoAndStatusFramesDecodeTheirFields() throws Exception {
		String updateDo = APP + "3F 20 02 11223344";
		OTAUFrame doFrame = (OTAUFrame) parse(updateDo);
		assertEquals("11223344", ByteArrayUtils.getHexString(doFrame.getImageMac()));
		assertEquals(updateDo.replace(" ", ""), raw(doFrame));

		// 02 names the answered frame type, the same byte that begins an update-do payload. 00 is
		// the status, and 000123 = 0x123 = 291 is the expected image address.
		String status = APP + "3F 21 03 02 00 000123";
		OTAUFrame statusFrame = (OTAUFrame) parse(status);
		assertEquals(HomeMaticIPFrameType.HMIP_APP_OTAU_UPDATE_STATUS, statusFrame.getFrameType());
		assertEquals(OTAUFrameType.UPDATE_DO, statusFrame.getAnswer().getAnswerToFrameType());
		assertEquals(OTAUFrameAnswerStatusType.ACK, statusFrame.getAnswer().getStatusType());
		assertEquals(0x123, statusFrame.getAnswer().getExpectedImageDataAddress());
		assertEquals(status.replace(" ", ""), raw(statusFrame));

		// no complete address: the status alone counts
		OTAUFrame shortStatus = (OTAUFrame) parse(APP + "3F 22 03 01 02 00");
		assertEquals(OTAUFrameAnswerStatusType.NAK_DATA_DOES_NOT_MATCH, shortStatus.getAnswer().getStatusType());
	}

	@Test
	public void framesOfTheUpdateHandlersCarryTheirFields() throws Exception {
		byte[] ap = bytes("000000");
		byte[] device = bytes("1A2B3C");
		byte updateId = 5;
		ListenerMode mode = ListenerMode.PERMANENT_LISTENER;
		// Update id 5 goes into the high nibble of the first address byte: 0x10203 as three bytes
		// is 01 02 03 and is written as 51 02 03. The end frame shows the same thing as 50.
		OTAUFrame data = HomeMaticIPFrameFactory.createOtauUpdateDataFrame(ap, device, false, (byte) 1, updateId, false, 0x10203,
				bytes("A1A2A3"), mode, true);
		Object[][] frames = {
			{ HomeMaticIPFrameFactory.createOtauInitCommand(ap, device, true, (byte) 1, 1, 0x1234, 1, 2, 3, 0x10000, updateId, mode),
					"00 0001 00001234 010203 00010000 05" },
			{ data, "01 510203 A1A2A3" },
			{ HomeMaticIPFrameFactory.createOtauUpdateConinueFrame(ap, device, true, (byte) 1, updateId, true, 0x10203, mode),
					"14 510203" },
			{ HomeMaticIPFrameFactory.createOtauUpdateEndFrame(ap, device, false, (byte) 1, updateId, false, mode), "05 50" },
			{ HomeMaticIPFrameFactory.createOtauUpdateDoFrame(ap, device, (byte) 1, bytes("11223344"), mode), "02 11223344" },
		};
		for (Object[] frame : frames) {
			assertEquals(((String) frame[1]).replace(" ", ""), payload((OTAUFrame) frame[0]));
		}
		// the data frame is built again when it is sent again
		assertEquals(raw(data), raw(data));
		// unicast data: stay awake, no application response
		assertEquals("10008E0000001A2B3C7F01" + "01510203A1A2A3", raw(data));
	}
}
