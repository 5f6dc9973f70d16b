/*
 * Table-driven checks of the frame factory. Each hex frame in FRAMES must parse to its listed type
 * and serialize back to exactly its input bytes. Lists of malformed frames must fail with one
 * specific exception each: InvalidEnumValueException for an unknown field value and
 * InvalidParameterLengthException for a frame cut short. The parser therefore has to tell the two
 * cases apart. Frames are written as the header prefixes from Frames plus a payload, with blanks
 * removed before parsing and before comparing.
 */
package de.eq3.cbcs.protocol.hmip;

import static de.eq3.cbcs.protocol.hmip.Frames.APP;
import static de.eq3.cbcs.protocol.hmip.Frames.ICMP;
import static de.eq3.cbcs.protocol.hmip.Frames.NM;
import static de.eq3.cbcs.protocol.hmip.Frames.RM;
import static de.eq3.cbcs.protocol.hmip.Frames.parse;
import static de.eq3.cbcs.protocol.hmip.Frames.raw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.eq3.cbcs.protocol.hmip.icmp.ICMPFrameType;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPHeader;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import org.junit.Test;

public class HomeMaticIPFrameFactoryTest {

	/**
	 * One route entry of 11 bytes; six of them give a 66-byte route list in the routing table
	 * response row.
	 */
	private static final String ROUTE = "00 112233 00 445566 40 F2 C4 ";

	/**
	 * Each row is a hex frame and its expected type. Both TIME_INFO rows map to the same type
	 * although their first payload bytes differ (23 and A3), and the row with first payload byte
	 * 21 maps to HMIP_MAC.
	 */
	private static final Object[][] FRAMES = {
		{ APP + "02 17 80", HomeMaticIPFrameType.HMIP_APP_ANSWER },
		{ APP + "05 18 84 C8 02 01 C8 00 02 00E1", HomeMaticIPFrameType.HMIP_APP_STATUS },
		{ APP + "06 19 02 01 C8 0005 8001", HomeMaticIPFrameType.HMIP_APP_DIRECT_EXECUTION_COMMAND },
		{ APP + "08 1A C3 2A", HomeMaticIPFrameType.HMIP_APP_UNCONDITIONAL_SWITCH_COMMAND },
		{ APP + "09 1B 03 2A 64", HomeMaticIPFrameType.HMIP_APP_CONDITIONAL_SWITCH_COMMAND },
		{ APP + "0A 1C 43 2A C8", HomeMaticIPFrameType.HMIP_APP_LEVEL_COMMAND },
		{ APP + "20 1D 05", HomeMaticIPFrameType.HMIP_APP_SERVICE },
		{ APP + "23 1E 00 12 06 2F 0C 1E 00", HomeMaticIPFrameType.HMIP_APP_TIME_INFO },
		{ APP + "A3 1F 01 04 3A 00 03 08 53 00 02", HomeMaticIPFrameType.HMIP_APP_TIME_INFO },
		{ APP + "3F 20 00 0001 00001234 01 02 03 00010000 05", HomeMaticIPFrameType.HMIP_APP_OTAU_INIT },
		{ APP + "81 21 04 01 00 000000 00 01 00", HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_CONFIGURATION_DATA_REQUEST },
		{ APP + "01 21 0B 01 00 112233 02 03 80 00 05 01 07", HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_RESPONSE_CONFIGURATION_DATA },
		{ APP + "01 22 0A 01 01 112233 02 445566 01", HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_RESPONSE_LINK_PARTNER_LIST },
		{ APP + "21 23 01", HomeMaticIPFrameType.HMIP_MAC },
		{ NM + "10 3014F711A0000000000ABCDE 0001 0000000A 010203 40 03 11223344 55667788 0102030405060708",
				HomeMaticIPFrameType.HMIP_NM_DEVICE_INCLUSION_REQUEST },
		{ NM + "20 02 11223344 55667788 0102030405060708 00112233445566778899AABBCCDDEEFF ABCDEF 00000010 99887766",
				HomeMaticIPFrameType.HMIP_NM_DEVICE_INCLUSION_ACCEPT },
		{ NM + "30", HomeMaticIPFrameType.HMIP_NM_DEVICE_INCLUSION_CONFIRMATION },
		{ NM + "F0", HomeMaticIPFrameType.HMIP_NM_DEVICE_EXCLUDE_REQUEST },
		{ NM + "F1", HomeMaticIPFrameType.HMIP_NM_DEVICE_EXCLUDE_READY },
		{ NM + "F2", HomeMaticIPFrameType.HMIP_NM_DEVICE_EXCLUDE_CONCLUDE },
		{ RM + "81 00 112233 00 445566 40 12", HomeMaticIPFrameType.HMIP_RM_ROUTE_RESPONSE },
		{ RM + "02", HomeMaticIPFrameType.HMIP_RM_ROUTING_TABLE_REQUEST },
		// six routes: more than the fixed 50-byte buffer the frame had held
		{ RM + "03 80 01" + ROUTE + ROUTE + ROUTE + ROUTE + ROUTE + ROUTE, HomeMaticIPFrameType.HMIP_RM_ROUTING_TABLE_RESPONSE },
		{ ICMP + "01 00", HomeMaticIPFrameType.ICMP },
	};

	@Test
	public void framesParseToTheirTypeAndBuildBackToTheSameBytes() throws Exception {
		for (Object[] row : FRAMES) {
			String hex = (String) row[0];
			IHomeMaticIPFrame frame = parse(hex);
			// The hex string is the assertion message, so a failing row names itself.
			assertEquals(hex, row[1], frame.getFrameType());
			// Raw output is compared with the input without blanks, so serialization must
			// reproduce every header and payload byte, and nothing may be added after them.
			assertEquals(hex, hex.replace(" ", ""), raw(frame));
		}
	}

	@Test
	public void unknownEnumValuesAreRejected() throws Exception {
		// Each frame changes one field of a parsable frame, named in its trailing comment. The
		// uncommented NM row differs from the valid inclusion accept row only in the byte after 20
		// (08 instead of 02).
		String[] frames = {
			"0F 00 8E 1A2B3C 000001", // frame content type
			"00 60 8E 1A2B3C 000001", // IP address extension control
			APP + "3E 01", // application frame type
			APP + "01 21 0C", // configuration request type
			APP + "02 17 83", // answer type
			APP + "05 18 84 C8 20 01 00", // status data type
			APP + "3F 20 0E", // OTAU frame type
			NM + "50", // network management frame type
			NM + "20 08 11223344 55667788 0102030405060708 00112233445566778899AABBCCDDEEFF ABCDEF 00000010 99887766",
			RM + "07", // route management command type
			RM + "01 05 112233 00 445566 40 12", // link partner address type
			ICMP + "7F", // ICMP type
		};
		for (String hex : frames) {
			try {
				// fail sits inside the try so that a successful parse fails the test. Its
				// AssertionError, or any other exception type, is not caught.
				parse(hex);
				fail("parsed " + hex);
			} catch (InvalidEnumValueException expected) {
			}
		}
	}

	@Test
	public void shortFramesAreRejected() throws Exception {
		// Each entry stops before a field the parser needs. The first two are shorter than the
		// 9-byte header of Frames.APP (three single bytes and two 3-byte addresses): 2 bytes and 8
		// bytes.
		String[] frames = {
			"00 00",
			"00 00 8E 1A2B3C 0000",
			APP + "05", // application header without sequence number
			"10 00 8E 1A2B3C 000001 00000001", // security number without integrity code
			APP + "05 18 84 C8 02 01", // status value missing
			APP + "01 21", // configuration frame without request type
			APP + "01 21 0B 01 00 1122", // link partner address cut
			APP + "3F 20 00 0001", // OTAU init cut
			NM + "20 02 1122",
		};
		for (String hex : frames) {
			try {
				// Only the length exception is caught here, so an enum exception for these frames
				// would fail the test.
				parse(hex);
				fail("parsed " + hex);
			} catch (InvalidParameterLengthException expected) {
			}
		}
	}

	@Test
	public void compressedIcmpFrameNamesTheUnreachableAddress() throws Exception {
		// The payload 01 00 contains no address, yet the header must report the MAC source 1A2B3C
		// from the ICMP prefix as its IP source.
		ICMPHeader header = (ICMPHeader) parse(ICMP + "01 00").getHeader();
		assertEquals(ICMPFrameType.DESTINATION_UNREACHABLE, header.getFrameType());
		assertEquals("1A2B3C", ByteArrayUtils.getHexString(header.getIpSource()));
	}
}
