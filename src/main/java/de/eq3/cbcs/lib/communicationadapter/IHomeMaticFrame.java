package de.eq3.cbcs.lib.communicationadapter;

/**
 * A raw frame received by the radio module.
 */
public interface IHomeMaticFrame {

	/** @return the frame bytes as received */
	byte[] getData();

	/** @return the signal strength the frame was received with, in dBm */
	byte getRssi();
}
