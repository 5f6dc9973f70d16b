package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * Listener for the responses of the radio module to the commands sent.
 */
public interface IResponseListener {

	void responseReceived(HMIPTRXCommAdapterResponse response);
}
