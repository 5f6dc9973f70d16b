/*
 * Covers configuration frames in both directions. Two tests parse device responses and check
 * channel, link partner, end flag and parameter or partner lists. The third builds every request
 * kind through the factory, checks its payload hex, then parses its raw bytes back and requires
 * the same type and identical bytes.
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import static de.eq3.cbcs.protocol.hmip.Frames.APP;
import static de.eq3.cbcs.protocol.hmip.Frames.bytes;
import static de.eq3.cbcs.protocol.hmip.Frames.parse;
import static de.eq3.cbcs.protocol.hmip.Frames.payload;
import static de.eq3.cbcs.protocol.hmip.Frames.raw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.util.Arrays;

import org.junit.Test;

public class ConfigurationFramesTest {

	@Test
	public void responseConfigurationDataDecodesChannelListAndParameters() throws Exception {
		// The pairs 10 05 and 11 07 are the parameters, and the last index 11 is also reported as
		// the last parameter id.
		ResponseConfigurationDataFrame frame = (ResponseConfigurationDataFrame) parse(
				APP + "01 21 0B 01 00 000000 00 03 80 10 05 11 07");

		assertEquals(1, frame.getChannelNumber());
		assertEquals(LinkPartnerAddress.getDeviceConfigurationLinkPartner(), frame.getLinkPartnerAddress());
		// Equality is checked together with hashCode, so LinkPartnerAddress must keep the two in
		// agreement.
		assertEquals(LinkPartnerAddress.getDeviceConfigurationLinkPartner().hashCode(), frame.getLinkPartnerAddress().hashCode());
		assertEquals(3, frame.getParameterListNumber());
		assertTrue(frame.isEndReached());
		assertEquals(0x11, frame.getLastParameterId());
		ConfigurationData second = frame.getConfigurationParameters().get(1);
		assertEquals(0x11, second.getIndex());
		assertEquals(0x07, second.getValue());
	}

	@Test
	public void responseLinkPartnerListDecodesPartners() throws Exception {
		// The partners follow as address and channel pairs, 112233/02 and 445566/01. The 05 before
		// them is the last partner number, and this frame does not mark the end as reached.
		ResponseLinkPartnerListFrame frame = (ResponseLinkPartnerListFrame) parse(
				APP + "01 22 0A 02 05 112233 02 445566 01");

		assertEquals(2, frame.getChannelNumber());
		assertFalse(frame.isEndReached());
		assertEquals(5, frame.getLastPartnerNumber());
		assertEquals(2, frame.getConfiguredLinkPartners().size());
		ConfigurationLinkPartner partner = frame.getConfiguredLinkPartners().get(1);
		assertEquals("445566", ByteArrayUtils.getHexString(partner.getAddress()));
		assertEquals(1, partner.getLinkPartnerChannelNumber());
	}

	@Test
	public void requestsOfTheServerWriteTheDocumentedPayloadAndParseBack() throws Exception {
		byte[] ap = bytes("000000");
		byte[] device = bytes("1A2B3C");
		byte seq = 0x21;
		// Every request below writes this partner as 00445566: a 00 type byte, then the three
		// address bytes.
		LinkPartnerAddress partner = new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS);
		partner.setAddress(bytes("445566"));
		// Each row pairs a factory-built frame with its expected payload. The first payload byte
		// differs for each request kind, and channel 1 follows wherever a channel is passed.
		// Set-by-index writes each index and value pair as two bytes (0410, 0520).
		Object[][] requests = {
			{ HomeMaticIPFrameFactory.createCreateLinkFrame(ap, device, seq, (byte) 1, partner, (byte) 2), "01 01 00445566 02" },
			{ HomeMaticIPFrameFactory.createRemoveLinkFrame(ap, device, seq, (byte) 1, partner, (byte) 2), "02 01 00445566 02" },
			{ HomeMaticIPFrameFactory.createRequestLinkPartnerListFrame(ap, device, seq, (byte) 1, (byte) 4), "03 01 04" },
			{ HomeMaticIPFrameFactory.createConfigurationDataRequestFrame(ap, device, seq, (byte) 1, partner, (byte) 2, (byte) 3,
					(byte) 9), "04 01 00445566 02 03 09" },
			{ HomeMaticIPFrameFactory.createStartParameterSettingFrame(ap, device, seq, (byte) 1, partner, (byte) 2, (byte) 3),
					"05 01 00445566 02 03" },
			{ HomeMaticIPFrameFactory.createSetParameterByIndexFrame(ap, device, seq,
					Arrays.asList(new ConfigurationData((byte) 4, (byte) 0x10), new ConfigurationData((byte) 5, (byte) 0x20))),
					"08 0410 0520" },
			{ HomeMaticIPFrameFactory.createCommitParameterSettingFrame(ap, device, seq), "06" },
		};
		for (Object[] request : requests) {
			ConfigurationFrame frame = (ConfigurationFrame) request[0];
			assertEquals(((String) request[1]).replace(" ", ""), payload(frame));

			// Security is switched off before serializing. A secured first byte would make the
			// parser expect a security number and integrity code, which the built frame does not
			// contain, as the short-frame cases of the factory test show.
			frame.getHeader().setMacSecurityControl(MacSecurityControl.MAC_SECURITY_DISABLED);
			// raw keeps only the used bytes, which are parsed as a fresh frame.
			IHomeMaticIPFrame parsed = HomeMaticIPFrameFactory.parseFrameData(bytes(raw(frame)));
			HomeMaticIPFrameType type = frame.getFrameType();
			assertEquals(type, parsed.getFrameType());
			// The type name is the assertion message, so a mismatch names the request that failed.
			assertEquals(type.name(), raw(frame), raw(parsed));
		}
	}
}
