package de.eq3.cbcs.lib.commdevice;

import java.nio.ByteBuffer;
import java.util.function.BiConsumer;

/**
 * Link to the radio module: carries the messages {@code [subsystem][sequence][command][data...]} of one or more
 * access points in both directions.
 */
public interface ICommDevice {

	/**
	 * Writes a message of an access point to the module.
	 *
	 * @param accessPointId the access point the message belongs to
	 * @param message the message, flipped; it is reused after the call returns
	 * @throws Exception if the message can't be written
	 */
	void write(String accessPointId, ByteBuffer message) throws Exception;

	/**
	 * Sets who gets the messages the module sends: the access point id and the message, positioned at its first byte.
	 *
	 * @param receiver the receiver of the module's messages
	 */
	void setReceiver(BiConsumer<String, ByteBuffer> receiver);
}
