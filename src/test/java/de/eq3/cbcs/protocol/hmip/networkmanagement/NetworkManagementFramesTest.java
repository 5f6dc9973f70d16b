/*
 * Builds an inclusion accept frame as the server would send it, serializes it and parses the bytes
 * back. The test checks that the inclusion mode, the new device address and the encrypted network
 * key survive the round trip.
 */
package de.eq3.cbcs.protocol.hmip.networkmanagement;

import static de.eq3.cbcs.protocol.hmip.Frames.bytes;
import static de.eq3.cbcs.protocol.hmip.Frames.raw;
import static org.junit.Assert.assertEquals;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import org.junit.Test;

public class NetworkManagementFramesTest {

	@Test
	public void inclusionAcceptOfTheServerParsesBack() throws Exception {
		// The byte arguments appear in the same order as in the inclusion accept row of the
		// factory test's table.
		DeviceInclusionAcceptFrame sent = new DeviceInclusionAcceptFrame(bytes("000000"), bytes("1A2B3C"),
				InclusionKeyMode.VIA_DEVICE_LOCAL_KEY, bytes("11223344"), bytes("55667788"), bytes("0102030405060708"),
				bytes("00112233445566778899AABBCCDDEEFF"), bytes("ABCDEF"), bytes("00000010"), bytes("99887766"));

		// raw keeps only the used bytes, so the parser sees exactly what would be sent.
		DeviceInclusionAcceptFrame received = (DeviceInclusionAcceptFrame) HomeMaticIPFrameFactory.parseFrameData(bytes(raw(sent)));

		assertEquals(InclusionKeyMode.VIA_DEVICE_LOCAL_KEY, received.getUsedInclusionMode());
		assertEquals("ABCDEF", ByteArrayUtils.getHexString(received.getNewDeviceAddress()));
		assertEquals("00112233445566778899AABBCCDDEEFF", ByteArrayUtils.getHexString(received.getEncryptedNetworkKey()));
	}
}
