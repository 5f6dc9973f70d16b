/*
 * Checks that a ShareableHMIPDevice takes its channels, channel types and parameters from the
 * catalogue entry it is built from, and that switching its device type rebuilds the channel list
 * to the new type's size.
 */
package de.eq3.cbcs.server.core.devicemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

import org.junit.Test;

public class ShareableHMIPDeviceTest {

	/**
	 * Reads the channel type through the channel's description, the part the device type supplies.
	 */
	private static ChannelType type(IChannel channel) {
		return channel.getChannelDescription().getChannelTypeDescription().getChannelType();
	}

	@Test
	public void deviceBuiltFromACatalogueEntryHasItsChannelsAndParameters() throws Exception {
		// A WTH has two channels: channel 0 carries the maintenance parameters, including the
		// cyclic configuration and UNREACH, and channel 1 the climate values; an index past the
		// end gives null, not an exception.
		ShareableHMIPDevice device = Devices.create("3014F711A0001F5A49A4B1C2", "0A1B2C", Devices.WTH, ListenerMode.CYCLIC_LISTENER);

		assertEquals(2, device.getChannelList().size());
		assertEquals(ChannelType.MAINTENANCE_BAT_CL, type(device.getChannel(0)));
		assertEquals(ChannelType.HEATING_CLIMATECONTROL_TRANSCEIVER, type(device.getChannel(1)));
		assertNull(device.getChannel(2));
		assertNotNull(device.getChannel(0).getConfigurationParameter("CYCLIC_INFO_MSG_OVERDUE_THRESHOLD"));
		assertNotNull(device.getChannel(0).getStateParameter("UNREACH"));
		assertNotNull(device.getChannel(1).getStateParameter("ACTUAL_TEMPERATURE"));
		assertNull(device.getChannel(1).getStateParameter("UNREACH"));
		assertEquals("HmIP-WTH", device.getDeviceType().getLabel());
	}

	@Test
	public void changingToATypeWithFewerChannelsDropsTheSurplusOnes() throws Exception {
		ShareableHMIPDevice device = Devices.create("3014F711A0001F5A49A4B1C3", "0A1B2D", Devices.PSM, ListenerMode.PERMANENT_LISTENER);
		DeviceType wth = Devices.type(Devices.WTH);

		// PSM to WTH shrinks the list from 7 channels to 2, and the remaining channel 1 points at
		// the very description object of the WTH type.
		device.updateDeviceTypeAndDescription(wth);
		assertEquals(2, device.getChannelList().size());
		assertSame(wth.getDeviceDescription().getChannelDescriptionList().get(1), device.getChannel(1).getChannelDescription());

		// Switching back grows the list to 7 again, so channels are rebuilt from the type, with
		// channel 6 the energy meter.
		device.updateDeviceTypeAndDescription(Devices.type(Devices.PSM));
		assertEquals(7, device.getChannelList().size());
		assertEquals(ChannelType.ENERGIE_METER_TRANSMITTER, type(device.getChannel(6)));
	}
}
