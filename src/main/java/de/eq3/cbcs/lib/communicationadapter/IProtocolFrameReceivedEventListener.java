package de.eq3.cbcs.lib.communicationadapter;

/**
 * Listener for frames received by the radio module.
 */
public interface IProtocolFrameReceivedEventListener {

	void frameReceived(Object sender, ProtocolFrameReceivedEventArgs e);
}
