package de.eq3.cbcs.lib.hmiptrxcommadapter;

import de.eq3.cbcs.lib.communicationadapter.IHomeMaticFrame;

import java.nio.ByteBuffer;

/**
 * A raw HmIP frame received by the radio module, with its RSSI.
 */
public class HomeMaticIPFrame implements IHomeMaticFrame {

	private final byte[] data;

	private byte rssi;

	/**
	 * @param frameData the frame, flipped; its remaining bytes are copied
	 */
	public HomeMaticIPFrame(ByteBuffer frameData) {
		data = new byte[frameData.remaining()];
		frameData.get(data);
	}

	@Override
	public byte[] getData() {
		return data;
	}

	@Override
	public byte getRssi() {
		return rssi;
	}

	public void setRssi(byte rssi) {
		this.rssi = rssi;
	}
}
