package de.eq3.cbcs.server.core.otau.util;

import de.eq3.cbcs.firmware.common.EncryptedFirmware;
import de.eq3.cbcs.firmware.common.FirmwarePage;

import io.vertx.core.json.JsonObject;

/**
 * Encrypted firmware images in the JSON form of the <code>.efw</code> files.
 */
public final class Firmwares {

	/** Bytes an image of {@link #image} sends: one page of 40 data bytes and its 8 byte MAC */
	public static final int SIZE = 48;

	private Firmwares() {
	}

	/** An image of manufacturer 1 for the given device types. */
	public static JsonObject image(int major, int minor, int patch, int... deviceTypes) {
		byte[] data = new byte[40];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		return new EncryptedFirmware(EncryptedFirmware.FORMAT_VERSION, 1, deviceTypes, major, minor, patch, 0, data.length,
				new byte[] { 1, 2, 3, 4 }, new FirmwarePage[] { new FirmwarePage(data, new byte[8]) }).getSerializedData();
	}
}
