package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * The data the radio module computes for the inclusion of a device, for the key server.
 */
public class InclusionData {

	private final byte[] apEncNwk;

	private final byte[] apEncMic;

	private final byte[] otkEncMic;

	private final byte[] nonceAP;

	private final byte[] otkAP;

	/**
	 * @param apEncNwk the encrypted network key (16 bytes)
	 * @param apEncMic its MIC (4 bytes)
	 * @param otkEncMic the MIC of the encrypted one time key (4 bytes)
	 * @param nonceAP the nonce of the access point (4 bytes)
	 * @param otkAP the one time key part of the access point (8 bytes)
	 */
	public InclusionData(byte[] apEncNwk, byte[] apEncMic, byte[] otkEncMic, byte[] nonceAP, byte[] otkAP) {
		this.apEncNwk = apEncNwk;
		this.apEncMic = apEncMic;
		this.otkEncMic = otkEncMic;
		this.nonceAP = nonceAP;
		this.otkAP = otkAP;
	}

	public byte[] getApEncNwk() {
		return apEncNwk;
	}

	public byte[] getApEncMic() {
		return apEncMic;
	}

	public byte[] getOtkEncMic() {
		return otkEncMic;
	}

	public byte[] getNonceAP() {
		return nonceAP;
	}

	public byte[] getOtkAP() {
		return otkAP;
	}
}
