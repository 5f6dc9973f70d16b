package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * Response of the radio module to a command of a transaction. The response data depend on the command: String,
 * String[], Float, Byte, Integer, Long, byte[], byte[][], EncryptedNetworkKey, HmIPAdapterMic or InclusionData.
 */
public class HMIPTRXCommAdapterResponse {

	private final String accessPointId;

	private final int transactionId;

	private HMIPTRXResponseType responsetype;

	private boolean commandSuccess;

	private boolean busy;

	private String errorReason;

	private Object responsedata;

	public HMIPTRXCommAdapterResponse(String accessPointId, int transactionId) {
		this.accessPointId = accessPointId;
		this.transactionId = transactionId;
	}

	public String getAccessPointId() {
		return accessPointId;
	}

	public int getTransactionId() {
		return transactionId;
	}

	public HMIPTRXResponseType getResponsetype() {
		return responsetype;
	}

	public void setResponsetype(HMIPTRXResponseType responsetype) {
		this.responsetype = responsetype;
	}

	public boolean isCommandSuccess() {
		return commandSuccess;
	}

	public void setCommandSuccess(boolean commandSuccess) {
		this.commandSuccess = commandSuccess;
	}

	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	public String getErrorReason() {
		return errorReason;
	}

	public void setErrorReason(String errorReason) {
		this.errorReason = errorReason;
	}

	public Object getResponsedata() {
		return responsedata;
	}

	public void setResponsedata(Object responsedata) {
		this.responsedata = responsedata;
	}
}
