/*
 * Provides a fixed set of eight channel types: color, switch, brightness and temperature for
 * lightify, and brightness, color, color temperature and switch for hue.
 * readChannelTypeDescriptions fills the map, so the getters return nothing until it has been
 * called. Lookups go by the string form of the channel type UID. Channel group types are not
 * provided.
 */
package de.eq3.eshlight.runtime;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.eclipse.smarthome.core.thing.type.ChannelGroupType;
import org.eclipse.smarthome.core.thing.type.ChannelGroupTypeUID;
import org.eclipse.smarthome.core.thing.type.ChannelType;
import org.eclipse.smarthome.core.thing.type.ChannelTypeProvider;
import org.eclipse.smarthome.core.thing.type.ChannelTypeUID;

public class SimpleXMLChannelTypeProvider implements ChannelTypeProvider {

	/**
	 * Keys are UID strings such as lightify:color, which is exactly what getChannelType looks up.
	 */
	private HashMap<String, ChannelType> channelTypeMap = new HashMap<>();

	@Override
	public Collection<ChannelType> getChannelTypes(Locale locale) {
		// Returns the map's live values view rather than a copy, and ignores the locale.
		return channelTypeMap.values();
	}

	@Override
	public ChannelType getChannelType(ChannelTypeUID channelTypeUID, Locale locale) {
		// An unknown UID, for example lightify:hue, falls through to null. The locale has no
		// effect on the result.
		if (channelTypeMap.containsKey(channelTypeUID.getAsString())) {
			return channelTypeMap.get(channelTypeUID.getAsString());
		}
		return null;
	}

	@Override
	public ChannelGroupType getChannelGroupType(ChannelGroupTypeUID channelGroupTypeUID, Locale locale) {
		// Both group-type getters return null rather than an empty result.
		return null;
	}

	@Override
	public Collection<ChannelGroupType> getChannelGroupTypes(Locale locale) {
		return null;
	}

	/**
	 * The binding name is ignored. Calling this again rebuilds the same eight entries and replaces
	 * them under the same keys.
	 */
	public void readChannelTypeDescriptions(String bindingName) {
		createChannelTypes();
	}

	/**
	 * Each creator puts its type into the map itself, so the returned values are not needed here.
	 */
	private void createChannelTypes() {
		/*
		 * create light channel types
		 */
		createLightifyColorChannelType();
		createLightifySwitchChannelType();
		createLightifyBrightnessChannelType();
		createLightifyTemperatureChannelType();
		createHueBrightnessChannelType();
		createHueColorChannelType();
		createHueColorTemperatureChannelType();
		createHueSwitchChannelType();
	}

	/**
	 * Arguments in order are the UID, advanced set to false, the item type, the label, the
	 * description, the category, a tag set holding Lighting, and two nulls.
	 */
	private ChannelType createLightifyColorChannelType() {
		ChannelType channelType = new ChannelType(new ChannelTypeUID("lightify:color"), false, "Color", "Color",
				"Desc", "ColorLight", new HashSet(Arrays.asList(new String[] { "Lighting" })), null, null);
		channelTypeMap.put(channelType.getUID().getAsString(), channelType);
		return channelType;
	}

	private ChannelType createLightifySwitchChannelType() {
		ChannelType channelType = new ChannelType(new ChannelTypeUID("lightify:switch"), false, "Switch", "Switch", "Desc",
				"Light", new HashSet(Arrays.asList(new String[] { "Lighting" })), null, null);
		channelTypeMap.put(channelType.getUID().getAsString(), channelType);
		return channelType;
	}

	private ChannelType createLightifyBrightnessChannelType() {
		ChannelType channelType = new ChannelType(new ChannelTypeUID("lightify:brightness"), false, "Dimmer",
				"Dimmer", "Desc Brightness", "DimmableLight", new HashSet(Arrays.asList(new String[] { "Lighting" })),
				null, null);
		channelTypeMap.put(channelType.getUID().getAsString(), channelType);
		return channelType;
	}

	/**
	 * Same item type, label and category as lightify brightness; only the UID and description
	 * differ.
	 */
	private ChannelType createLightifyTemperatureChannelType() {
		ChannelType channelType = new ChannelType(new ChannelTypeUID("lightify:temperature"), false, "Dimmer",
				"Dimmer", "Desc Temperature", "DimmableLight", new HashSet(Arrays.asList(new String[] { "Lighting" })),
				null, null);
		channelTypeMap.put(channelType.getUID().getAsString(), channelType);
		return channelType;
	}

	private ChannelType createHueBrightnessChannelType() {
		ChannelType channelType = new ChannelType(new ChannelTypeUID("hue:brightness"), false, "Dimmer", "Brightness",
				"The brightness channel allows to control the brightness of a light.", "DimmableLight",
				new HashSet(Arrays.asList(new String[] { "Lighting" })), null, null);
		channelTypeMap.put(channelType.getUID().getAsString(), channelType);
		return channelType;
	}

	private ChannelType createHueColorChannelType() {
		ChannelType channelType = new ChannelType(new ChannelTypeUID("hue:color"), false, "Color", "Color",
				"The color channel allows to control the color of a ligh", "ColorLight",
				new HashSet(Arrays.asList(new String[] { "Lighting" })), null, null);
		channelTypeMap.put(channelType.getUID().getAsString(), channelType);
		return channelType;
	}

	/**
	 * Takes Dimmer items while sitting in the ColorLight category. Its description gives a range
	 * from 0 for cold to 100 for warm.
	 */
	private ChannelType createHueColorTemperatureChannelType() {
		ChannelType channelType = new ChannelType(new ChannelTypeUID("hue:color_temperature"), false, "Dimmer",
				"Color Temperature",
				"The color temperature channel allows to set the color temperature of a light from 0 (cold) to 100 (warm).",
				"ColorLight", new HashSet(Arrays.asList(new String[] { "Lighting" })), null, null);
		channelTypeMap.put(channelType.getUID().getAsString(), channelType);
		return channelType;
	}

	private ChannelType createHueSwitchChannelType() {
		ChannelType channelType = new ChannelType(new ChannelTypeUID("hue:switch"), false, "Switch", "Switch",
				"The switch channel allows to switch the light on and off.", "Light",
				new HashSet(Arrays.asList(new String[] { "Lighting" })), null, null);
		channelTypeMap.put(channelType.getUID().getAsString(), channelType);
		return channelType;
	}

}
