package de.eq3.cbcs.protocol.hmip.icmp;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;

/**
 * A compressed ICMP frame; its payload (the rest of the message) is kept as
 * raw bytes.
 */
public class ICMPFrame extends MacFrame {

	public ICMPFrame(ICMPHeader header) {
		super(header);
	}

	@Override
	public HomeMaticIPFrameType getFrameType() {
		return HomeMaticIPFrameType.ICMP;
	}

	@Override
	public String toString() {
		return String.format("ICMPFrame : %s", getHeader());
	}
}
