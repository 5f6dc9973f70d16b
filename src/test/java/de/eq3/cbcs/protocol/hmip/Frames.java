package de.eq3.cbcs.protocol.hmip;

import de.eq3.cbcs.util.core.ByteArrayUtils;

/**
 * Frames written as hex strings for the protocol tests; blanks only group the
 * fields.
 */
public final class Frames {

	/** MAC headers without security, single hop, version 8, hop limit 7, from 1A2B3C to 000001 */
	public static final String APP = "00 00 8E 1A2B3C 000001 ";
	public static final String NM = "01 00 8E 1A2B3C 000001 ";
	public static final String RM = "02 00 8E 1A2B3C 000001 ";
	public static final String ICMP = "03 00 8E 1A2B3C 000001 ";

	private Frames() {
	}

	public static byte[] bytes(String hex) {
		return ByteArrayUtils.getBytes(hex.replace(" ", ""));
	}

	public static IHomeMaticIPFrame parse(String hex) throws Exception {
		return HomeMaticIPFrameFactory.parseFrameData(bytes(hex));
	}

	public static String raw(IHomeMaticIPFrame frame) throws Exception {
		return ByteArrayUtils.getHexString(ByteArrayUtils.getUsedData(frame.getRawFrameData()));
	}

	public static String payload(IHomeMaticIPFrame frame) throws Exception {
		return ByteArrayUtils.getHexString(frame.getPayload());
	}
}
