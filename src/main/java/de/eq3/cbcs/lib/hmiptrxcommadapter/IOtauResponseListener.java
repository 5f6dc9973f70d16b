package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * Listener for the result of a frame sent on the OTAU interval.
 */
public interface IOtauResponseListener {

	void otauResponseReceived(OtauResponseEventArgs event);
}
