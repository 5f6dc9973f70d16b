package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * The adapter MIC (4 bytes) and the nonce it was computed with (13 bytes), as the radio module reports them.
 */
public class HmIPAdapterMic {

	private final byte[] mic;

	private final byte[] nonce;

	public HmIPAdapterMic(byte[] mic, byte[] nonce) {
		this.mic = mic;
		this.nonce = nonce;
	}

	public byte[] getMic() {
		return mic;
	}

	public byte[] getNonce() {
		return nonce;
	}
}
