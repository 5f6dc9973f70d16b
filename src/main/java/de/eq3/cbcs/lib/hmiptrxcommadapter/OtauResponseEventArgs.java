package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * The result of a frame sent on the OTAU interval, for an access point.
 */
public class OtauResponseEventArgs {

	private final HMIPTRXResponseType responseType;

	private final String accessPointId;

	public OtauResponseEventArgs(HMIPTRXResponseType responseType, String accessPointId) {
		this.responseType = responseType;
		this.accessPointId = accessPointId;
	}

	public HMIPTRXResponseType getResponseType() {
		return responseType;
	}

	public String getAccessPointId() {
		return accessPointId;
	}
}
