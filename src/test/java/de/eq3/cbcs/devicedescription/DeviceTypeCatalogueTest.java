/*
 * Checks DeviceTypeCatalogue, loaded once for the class: lookup by manufacturer, device type id
 * and firmware version, the device type lists it builds, and that channel parameters take the
 * values the server sends.
 */
package de.eq3.cbcs.devicedescription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import de.eq3.cbcs.devicedescription.channelspecification.configparameter.FilterSelect;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.MiobDinConfig;
import de.eq3.cbcs.devicedescription.channelspecification.stateparameter.SmokeDetectorEvent;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class DeviceTypeCatalogueTest {

	private static DeviceTypeCatalogue catalogue;

	@BeforeClass
	public static void load() throws Exception {
		catalogue = DeviceTypeCatalogue.load(null);
	}

	/**
	 * Looks up manufacturer 1 at firmware 0x00010000 and returns the channel type description at
	 * that index of the channel list.
	 */
	private static ChannelTypeDescription channel(int deviceTypeId, int index) {
		DeviceType type = catalogue.findDeviceType(1, deviceTypeId, 0x00010000);
		return type.getDeviceDescription().getChannelDescriptionList().get(index).getChannelTypeDescription();
	}

	/** Sets the value the way SendConfigurationResponseHandler does. */
	private static void assertConfigurable(int deviceTypeId, int index, String name, Object value) throws Exception {
		ConfigurationParameter parameter = channel(deviceTypeId, index).getConfigurationDescription().getParameter(name);
		assertNotNull(Integer.toHexString(deviceTypeId) + ":" + index + " " + name, parameter);
		// The converted and shifted bytes are dropped; the check is only that neither step throws.
		parameter.shiftLogicalToPhysical(parameter.getTypeConverter().convertLogicalToPhysical(value));
	}

	@Test
	public void findsDeviceTypesByManufacturerIdAndFirmwareVersion() {
		// Two firmware versions of type 0x0103 give distinct DeviceType objects that share an
		// equal device description.
		DeviceType oldSmokeDetector = catalogue.findDeviceType(1, 0x0103, 0x0001000B);
		DeviceType smokeDetector = catalogue.findDeviceType(1, 0x0103, 0x00020000);
		assertEquals("SD", oldSmokeDetector.getDeviceDescription().getType());
		assertEquals("1.0.11", oldSmokeDetector.getMaxVersion().toString());
		assertNotSame(oldSmokeDetector, smokeDetector);
		assertEquals(oldSmokeDetector.getDeviceDescription(), smokeDetector.getDeviceDescription());
		// Another firmware version, another manufacturer or an unknown type id each give null.
		assertNull(catalogue.findDeviceType(1, 0x0103, 0x00000900));
		assertNull(catalogue.findDeviceType(2, 0x0103, 0x00010000));
		assertNull(catalogue.findDeviceType(1, 0x0999, 0x00010000));

		// Lists are keyed by the function given, here manufacturer and id in decimal: type 0x0103
		// is 259, so key 1:259 holds the two smoke detector types.
		Map<String, ShareableDeviceTypeList> lists = catalogue.getDeviceTypeLists((m, id) -> m + ":" + id);
		assertEquals(14, lists.size());
		assertEquals(2, lists.get("1:259").getDeviceTypeList().size());
		assertEquals(ChannelType.SMOKE_DETECTOR, channel(0x0103, 1).getChannelType());
		assertNotNull(oldSmokeDetector.getDeviceDescription().getServiceDescription().getParameter("APPLICATION_VERSION"));
	}

	@Test
	public void channelsTakeTheValuesTheServerSets() throws Exception {
		// Each of these device types must accept the delay and averaging values on channels 2 and
		// 6.
		for (int psm : new int[] { 0x0106, 0x0111, 0x013C, 0x013D, 0x013E, 0x013F }) {
			assertConfigurable(psm, 2, "EVENT_DELAY_UNIT", "S");
			assertConfigurable(psm, 2, "EVENT_DELAY_VALUE", 3);
			assertConfigurable(psm, 6, "EVENT_DELAY_UNIT", "S");
			assertConfigurable(psm, 6, "AVERAGING", 1);
		}
		assertConfigurable(0x011B, 9, "MIOB_DIN_CONFIG", MiobDinConfig.TACTILE_SWITCH_INPUT.name());
		assertConfigurable(0x011B, 10, "MIOB_DIN_CONFIG", MiobDinConfig.TACTILE_SWITCH_INPUT.name());
		for (int swo : new int[] { 0x015E, 0x015F, 0x0160 }) {
			assertConfigurable(swo, 2, "FILTER_SELECT", FilterSelect.MAX_VALUE.name());
		}
		StateParameter event = channel(0x0103, 1).getStateDescription().getParameter("SMOKE_DETECTOR_EVENT");
		// The conversion only has to succeed without throwing; the bytes are not checked.
		event.getTypeConverter().convertLogicalToPhysical(SmokeDetectorEvent.NO_OPERATION.name());
		assertNotNull(channel(0x0101, 2).getStateDescription().getParameter("PRESS_SHORT"));
		// A negative fractional value must be accepted as the offset.
		assertConfigurable(0x0102, 1, "TEMPERATURE_OFFSET", -1.5);
	}
}
