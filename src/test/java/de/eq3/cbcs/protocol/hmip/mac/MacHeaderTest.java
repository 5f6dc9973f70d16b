/*
 * Parses one secured, routed MAC header and checks that the hop addresses (source, destination)
 * and the end-point addresses (IP source, IP destination) are read from the right positions,
 * together with version, hop limit, security number and integrity code.
 */
package de.eq3.cbcs.protocol.hmip.mac;

import static de.eq3.cbcs.protocol.hmip.Frames.parse;
import static org.junit.Assert.assertEquals;

import de.eq3.cbcs.util.core.ByteArrayUtils;

import org.junit.Test;

public class MacHeaderTest {

	@Test
	public void securedRoutedFrameSeparatesHopAndEndPointAddresses() throws Exception {
		// security enabled, IN_PATH: IP destination and IP source follow security number and integrity code
		MacHeader header = (MacHeader) parse("10 10 8E 1A2B3C 000001 00000102 AABBCCDD 0F0E0D 0A0B0C 05 01 00 C8").getHeader();

		assertEquals(MacSecurityControl.MAC_SECURITY_ENABLED, header.getMacSecurityControl());
		assertEquals(IPAddressExtensionControl.IN_PATH, header.getIpAddressExtensionControl());
		assertEquals(8, header.getHomeMaticIPVersion());
		assertEquals(7, header.getLocalHopLimit());
		assertEquals("1A2B3C", ByteArrayUtils.getHexString(header.getSource()));
		assertEquals("000001", ByteArrayUtils.getHexString(header.getDestination()));
		assertEquals("0A0B0C", ByteArrayUtils.getHexString(header.getIpSource()));
		assertEquals("0F0E0D", ByteArrayUtils.getHexString(header.getIpDestination()));
		// 00 00 01 02 read as four bytes gives 0x102 = 258.
		assertEquals(0x102, ByteArrayUtils.readInt(header.getMacSecurityNumber(), 0, 4));
		assertEquals("AABBCCDD", ByteArrayUtils.getHexString(header.getMacIntegrityCode()));
	}
}
