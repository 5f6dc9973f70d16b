/*
 * Checks that EncryptedFirmware reads its fields from the JSON image form and writes an equivalent
 * JSON back.
 */
package de.eq3.cbcs.firmware.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

public class EncryptedFirmwareTest {

	/**
	 * The manufacturer code, device ids, start page and size are hex strings, the MACs are byte
	 * arrays, and there is one firmware page.
	 */
	private static JsonObject image(String manufacturerCode) {
		return new JsonObject().put("format", 1).put("manufacturercode", manufacturerCode)
			.put("devices", new JsonArray().add("0x00000102").add("0x000000FF"))
			.put("version.major", 1).put("version.minor", 4).put("version.patch", 12)
			.put("startpage", "0x0010").put("size", "0x00000040")
			.put("mac", new byte[] { 1, 2, 3, 4 })
			.put("firmware", new JsonArray()
				.add(new JsonObject().put("data", "AAECAw==").put("mac", new byte[] { 9, 8 })));
	}

	@Test
	public void readsAndWritesTheJsonForm() throws Exception {
		EncryptedFirmware firmware = new EncryptedFirmware(image("0x0001"));

		assertEquals(1, firmware.getManufacturerCode());
		// Hex strings become ints: 0x00000102 reads as 0x102.
		assertArrayEquals(new int[] { 0x102, 0xFF }, firmware.getDeviceTypeIDs());
		assertEquals(4, firmware.getVersionMinor());
		assertEquals(12, firmware.getVersionPatch());
		assertEquals(0x10, firmware.getStartPage());
		assertEquals(0x40, firmware.getImageSize());
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, firmware.getFirmwareMAC());
		assertArrayEquals(new byte[] { 0, 1, 2, 3 }, firmware.getFirmwarePages()[0].getPageData());
		assertArrayEquals(new byte[] { 9, 8 }, firmware.getFirmwarePages()[0].getPageMAC());

		JsonObject written = firmware.getSerializedData();
		// When written back, the hex strings keep their width: four digits for the code and eight
		// for the device ids.
		assertEquals("0x0001", written.getString("manufacturercode"));
		assertEquals("0x000000FF", written.getJsonArray("devices").getString(1));
		// Reading the written form again must give the same page data.
		assertArrayEquals(new byte[] { 0, 1, 2, 3 },
			new EncryptedFirmware(written).getFirmwarePages()[0].getPageData());
	}

	@Test(expected = InvalidParameterLengthException.class)
	public void rejectsANumberLongerThanAnInt() throws Exception {
		// 0x123456789 has nine hex digits, more than 32 bits, so it is refused with a length
		// exception.
		new EncryptedFirmware(image("0x123456789"));
	}
}
