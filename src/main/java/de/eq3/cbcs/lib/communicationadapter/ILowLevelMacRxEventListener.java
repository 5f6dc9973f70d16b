package de.eq3.cbcs.lib.communicationadapter;

/**
 * Listener for the data received by the wired low level MAC.
 */
public interface ILowLevelMacRxEventListener {

	void lowLevelMacRxEventReceived(String accessPointId, LowLevelMacOption option, byte[] data);
}
