/*
 * Holds a received frame with the access point id, as passed in, and the time the object was
 * created, used as the receive time.
 */
package de.eq3.cbcs.lib.communicationadapter;

import java.util.Date;

/**
 * A received frame, the access point that received it and when.
 */
public class ProtocolFrameReceivedEventArgs {

	private final IHomeMaticFrame frame;

	private final String accessPointId;

	/**
	 * Set when the event is built; the getter returns this same mutable Date.
	 */
	private final Date receivDate = new Date();

	public ProtocolFrameReceivedEventArgs(IHomeMaticFrame frame, String accessPointId) {
		this.frame = frame;
		this.accessPointId = accessPointId;
	}

	public IHomeMaticFrame getFrame() {
		return frame;
	}

	public String getAccessPointId() {
		return accessPointId;
	}

	public Date getReceivDate() {
		return receivDate;
	}
}
