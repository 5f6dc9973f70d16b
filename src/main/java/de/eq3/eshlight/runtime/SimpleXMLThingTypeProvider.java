/*
 * Registers a fixed set of thing types for two bindings, each with one bridge type and several
 * device types, and serves them by UID string. readThingTypeDescriptions calls the private
 * factories in turn and stores each result in thingTypeMap under its UID's string form.
 * getThingTypes and getThingType only read that map, so they return an empty collection and null
 * until it has run. Lightify types are built with the ThingType and BridgeType constructors, while
 * the Hue bridge comes from ThingTypeBuilder. Every device type lists its binding's bridge UID as
 * supported bridge, and that UID matches the one its bridge factory creates.
 */
package de.eq3.eshlight.runtime;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

import org.eclipse.smarthome.core.thing.ThingTypeUID;
import org.eclipse.smarthome.core.thing.binding.ThingTypeProvider;
import org.eclipse.smarthome.core.thing.type.BridgeType;
import org.eclipse.smarthome.core.thing.type.ChannelDefinition;
import org.eclipse.smarthome.core.thing.type.ChannelTypeUID;
import org.eclipse.smarthome.core.thing.type.ThingType;
import org.eclipse.smarthome.core.thing.type.ThingTypeBuilder;

/**
 * This class is an attempt to describe thing types.
 * The thing types are created statically in code.
 */
public class SimpleXMLThingTypeProvider implements ThingTypeProvider {

	/**
	 * Keyed by ThingTypeUID.getAsString(), for example "lightify:0x0001", so a lookup with an
	 * equal UID finds the entry; a second put under the same key replaces the first.
	 */
	private HashMap<String, ThingType> thingTypeMap = new HashMap<String, ThingType>();

	/**
	 * HashMap.values() is a view backed by the map rather than a snapshot, so entries put in later
	 * also show up in a collection handed out earlier.
	 */
	@Override
	public Collection<ThingType> getThingTypes(Locale locale) {
		return thingTypeMap.values();
	}

	/**
	 * Looks up by the UID's string form; any UID that readThingTypeDescriptions did not register,
	 * for example "hue:9999", yields null rather than an exception.
	 */
	@Override
	public ThingType getThingType(ThingTypeUID thingTypeUID, Locale locale) {
		if(thingTypeMap.containsKey(thingTypeUID.getAsString())){
			return thingTypeMap.get(thingTypeUID.getAsString());
		} else {
			return null;
		}
	}

	/**
	 * Must run before the getters return anything. All steps share one try block, so if a factory
	 * throws, for example a URISyntaxException from a malformed config URI, the stack trace is
	 * printed and no exception reaches the caller. Every type after the failing one in this order
	 * then stays unregistered. Calling the method again builds new objects under the same keys and
	 * replaces the earlier entries.
	 */
	public void readThingTypeDescriptions( String bindingName ) {
		try {
			/*
			 * Create all the thing types. No parsing is done here.
			 */
		
			ThingType thingType = createLightifyBridgeThingType();
			// Each step reuses the local thingType and keys the map by the built type's own UID,
			// so a key always matches the UID that getThingType is later asked for.
			thingTypeMap.put(thingType.getUID().getAsString(), thingType);

			thingType = createLightifyOnOffThingType();
			thingTypeMap.put(thingType.getUID().getAsString(), thingType);
			
			thingType = createLightifyTuneableWhiteDimmerLightThingType();
			thingTypeMap.put(thingType.getUID().getAsString(), thingType);
			
			thingType = createLightifyDimmerLightThingType();
			thingTypeMap.put(thingType.getUID().getAsString(), thingType);
			
			thingType = createLightifyColorDimmerLightThingType();
			thingTypeMap.put(thingType.getUID().getAsString(), thingType);
			
			thingType = createLightifyExtColorLightThingType();
			thingTypeMap.put(thingType.getUID().getAsString(), thingType);
			
			thingType = createLightifyPlugThingType();
			thingTypeMap.put(thingType.getUID().getAsString(), thingType);

			
			
			// The map itself does not depend on this order; the order only decides which types are
			// lost if a factory throws.
			thingType = createHueBridgeThingType();
			thingTypeMap.put(thingType.getUID().getAsString(), thingType);

			thingType = createHueColorTemperatureLightThingType();
			thingTypeMap.put(thingType.getUID().getAsString(), thingType);

			thingType = createHueExtendedColorLightThingType();
			thingTypeMap.put(thingType.getUID().getAsString(), thingType);
			
			thingType = createHueColorLightThingType();
			thingTypeMap.put(thingType.getUID().getAsString(), thingType);
			
			thingType = createHueDimmablePlugThingType();
			thingTypeMap.put(thingType.getUID().getAsString(), thingType);
			
			thingType = createHueDimmableLightThingType();
			thingTypeMap.put(thingType.getUID().getAsString(), thingType);
			
			thingType = createHueOnOffPlugThingType();
			thingTypeMap.put(thingType.getUID().getAsString(), thingType);
			
			thingType = createHueOnOffLightThingType();
			thingTypeMap.put(thingType.getUID().getAsString(), thingType);
			
		} catch (IllegalArgumentException | URISyntaxException e) {
			e.printStackTrace();
		}

		
		
	}

	/*
	 * Lightify thing types, starting with the bridge
	 */
	private ThingType createLightifyBridgeThingType(){
		// lightify:bridge
		ThingType thingType = new BridgeType(
				new ThingTypeUID("lightify:bridge"), 
				null, 		// List<String> supportedBridgeTypeUIDs
				"Label Bridge",  // <label>
				"Desc Bridge", // <description>
				null, 			// List<ChannelDefinition> channelDefinitions
				null, 			// List<ChannelGroupDefinition> channelGroupDefinitions
				null, 			// Map<String, String> properties
				null			// URI configDescriptionURI
				);
		// The UID "lightify:bridge" is the value every Lightify device type lists as its supported
		// bridge; this bridge itself passes null where the device types pass a bridge list.
		return thingType;
	}
	
	/**
	 * One channel whose id "switch" is bound to channel type UID "lightify:switch"; the plug
	 * factory below builds the same label, description and channel, so only the UID tells the two
	 * entries apart.
	 */
	private ThingType createLightifyOnOffThingType(){
		// lightify:0x0001
		ThingType thingType = new ThingType(
				new ThingTypeUID("lightify:0x0001"), 
				Arrays.asList("lightify:bridge"), // <supported-bridge-type-ref>
				"Label OnOff", 			// <label>
				"Desc OnOff", // <description>
				Arrays.asList( // <channels>
					new ChannelDefinition( "switch" , new ChannelTypeUID("lightify:switch") )
				), 			
				null, 	// List<ChannelGroupDefinition> channelGroupDefinitions
				null, 	// Map<String, String> properties
				null	// URI configDescriptionURI
				);
		return thingType;
	}

	/**
	 * Two channels in list order, brightness then temperature; the config description URI is null,
	 * so no configuration description is linked.
	 */
	private ThingType createLightifyTuneableWhiteDimmerLightThingType(){
		// lightify:0x0002
		ThingType thingType = new ThingType(
				new ThingTypeUID("lightify:0x0002"), 
				Arrays.asList("lightify:bridge"), // <supported-bridge-type-ref>
				"Label TunableWhiteDimmerLight", 			// <label>
				"Desc TuneableWhiteimmerLight", // <description>
				Arrays.asList( // <channels>
						new ChannelDefinition( "brightness" , new ChannelTypeUID("lightify:brightness") ),
						new ChannelDefinition( "temperature" , new ChannelTypeUID("lightify:temperature") ) 
				),
				null,	// List<ChannelGroupDefinition> channelGroupDefinitions
				null, 	// Map<String, String> properties
				null	// URI configDescriptionURI
				);
		return thingType;
	}
	
	/**
	 * The Lightify light types differ in their channel sets: 0x0004 has brightness only, 0x0002
	 * adds temperature, and 0x000A has brightness, color and temperature.
	 */
	private ThingType createLightifyDimmerLightThingType(){
		// lightify:0x0004
		ThingType thingType = new ThingType(
				new ThingTypeUID("lightify:0x0004"), 
				Arrays.asList("lightify:bridge"), // <supported-bridge-type-ref>
				"Label DimmerLight", 			// <label>
				"Desc DimmerLight", // <description>
				Arrays.asList( // <channels>
						new ChannelDefinition( "brightness" , new ChannelTypeUID("lightify:brightness") )
				),
				null,	// List<ChannelGroupDefinition> channelGroupDefinitions
				null, 	// Map<String, String> properties
				null	// URI configDescriptionURI
				);
		return thingType;
	}
	
	
	/**
	 * Has the same channel list as 0x0004, so the two entries differ only by UID, label and
	 * description.
	 */
	private ThingType createLightifyColorDimmerLightThingType(){
		// lightify:0x0008
		ThingType thingType = new ThingType(
				new ThingTypeUID("lightify:0x0008"), 
				Arrays.asList("lightify:bridge"), // <supported-bridge-type-ref>
				"Label ColorDimmerLight", 			// <label>
				"Desc ColorDimmerLight", // <description>
				Arrays.asList( // <channels>
						// Why is there no channel for color?
						new ChannelDefinition( "brightness" , new ChannelTypeUID("lightify:brightness") )
				),
				null,	// List<ChannelGroupDefinition> channelGroupDefinitions
				null, 	// Map<String, String> properties
				null	// URI configDescriptionURI
				);
		return thingType;
	}
	
	
	/**
	 * The only Lightify factory that sets a config description URI, and so the only one declaring
	 * URISyntaxException; the URI follows the thing-type:<binding>:<id> pattern that the Hue types
	 * use too.
	 */
	private ThingType createLightifyExtColorLightThingType() throws IllegalArgumentException, URISyntaxException{
		// lightify:0x000A
		ThingType thingType = new ThingType(
				new ThingTypeUID("lightify:0x000A"), 
				Arrays.asList("lightify:bridge"), // <supported-bridge-type-ref>
				"Label ExtColorLight", 			// <label>
				"Desc ExtColorLight", // <description>
				Arrays.asList( // <channels>
						new ChannelDefinition( "brightness" , new ChannelTypeUID("lightify:brightness") ),
						new ChannelDefinition( "color" , new ChannelTypeUID("lightify:color") ),
						new ChannelDefinition( "temperature" , new ChannelTypeUID("lightify:temperature") )

				),
				null,	// List<ChannelGroupDefinition> channelGroupDefinitions
				null, 	// Map<String, String> properties
				new URI("thing-type:lightify:0x000A")	// URI configDescriptionURI
				);
		return thingType;
	}

	
	
	
	/**
	 * Registered under 0x0010, separate from 0x0001 although the content matches.
	 */
	private ThingType createLightifyPlugThingType( ){
		// lightify:0x0010
		ThingType thingType = new ThingType(
				new ThingTypeUID("lightify:0x0010"), 
				Arrays.asList("lightify:bridge"), // <supported-bridge-type-ref>
				"Label OnOff", 			// <label>
				"Desc OnOff", // <description>
				Arrays.asList( // <channels>
						new ChannelDefinition( "switch" , new ChannelTypeUID("lightify:switch") )
				),
				null,	// List<ChannelGroupDefinition> channelGroupDefinitions
				null, 	// Map<String, String> properties
				null	// URI configDescriptionURI
				);
		return thingType;
	}
	
	
	
	/*
	 * Hue thing types, starting with the bridge
	 */
	private ThingType createHueBridgeThingType() throws URISyntaxException{
		
		// Initialize with the required members and then call build or buildBridge
		ThingTypeBuilder thingTypeBuilder = ThingTypeBuilder.instance( "hue", "bridge",  "Hue Bridge" );
		// ThingTypeBuilder.instance("hue", "bridge", label) forms the UID "hue:bridge", which
		// every Hue device type below lists as its supported bridge; the config URI follows the
		// thing-type:hue:<id> pattern.
		thingTypeBuilder.withConfigDescriptionURI( new URI("thing-type:hue:bridge") );
		
		// buildBridge rather than build, so the result is a BridgeType; channels, properties and
		// supported bridges are left at the builder's defaults.
		return thingTypeBuilder.buildBridge();
	}

	
	/**
	 * Its only channel is color_temperature; the config URI repeats the UID, here
	 * thing-type:hue:0220, as in every Hue factory.
	 */
	private ThingType createHueColorTemperatureLightThingType() throws IllegalArgumentException, URISyntaxException{
		ThingType thingType = new ThingType(
				new ThingTypeUID("hue:0220"), 
				Arrays.asList("hue:bridge"), // <supported-bridge-type-ref>
				"Color Temperature Light", 			// <label>
				"A dimmable light with tunable color temperature.", // <description>
				Arrays.asList( // <channels>
						new ChannelDefinition( "color_temperature" , new ChannelTypeUID("hue:color_temperature") )
				),
				null,	// List<ChannelGroupDefinition> channelGroupDefinitions
				null, 	// Map<String, String> properties
				new URI("thing-type:hue:0220")	// URI configDescriptionURI
				);

		return thingType;
	}
	
	
	/**
	 * Combines the channels of hue:0200 and hue:0220, color plus color_temperature, with no
	 * separate brightness channel.
	 */
	private ThingType createHueExtendedColorLightThingType() throws IllegalArgumentException, URISyntaxException{
		ThingType thingType = new ThingType(
				new ThingTypeUID("hue:0210"), 
				Arrays.asList("hue:bridge"), // <supported-bridge-type-ref>
				"Extended Color Light", 			// <label>
				"A dimmable light with changeable colors and tunable color temperature.", // <description>
				Arrays.asList( // <channels>
						new ChannelDefinition( "color" , new ChannelTypeUID("hue:color") ),
						new ChannelDefinition( "color_temperature" , new ChannelTypeUID("hue:color_temperature") )

				),
				null,	// List<ChannelGroupDefinition> channelGroupDefinitions
				null, 	// Map<String, String> properties
				new URI("thing-type:hue:0210")	// URI configDescriptionURI
				);

		return thingType;
	}

	
	
	/**
	 * A single color channel; unlike hue:0210 it has no color_temperature channel.
	 */
	private ThingType createHueColorLightThingType() throws IllegalArgumentException, URISyntaxException{
		ThingType thingType = new ThingType(
				new ThingTypeUID("hue:0200"), 
				Arrays.asList("hue:bridge"), // <supported-bridge-type-ref>
				"Color Light", 			// <label>
				"A dimmable light with changeable colors.", // <description>
				Arrays.asList( // <channels>
						new ChannelDefinition( "color" , new ChannelTypeUID("hue:color") )
				),
				null,	// List<ChannelGroupDefinition> channelGroupDefinitions
				null, 	// Map<String, String> properties
				new URI("thing-type:hue:0200")	// URI configDescriptionURI
				);

		return thingType;
	}
	
	/**
	 * Same brightness channel as hue:0100; the two differ by UID, label, description and config
	 * URI.
	 */
	private ThingType createHueDimmablePlugThingType() throws IllegalArgumentException, URISyntaxException{
		ThingType thingType = new ThingType(
				new ThingTypeUID("hue:0110"), 
				Arrays.asList("hue:bridge"), // <supported-bridge-type-ref>
				"Dimmable Plug-in Unit", 			// <label>
				"An outlet that can be dimmed.", // <description>
				Arrays.asList( // <channels>
						new ChannelDefinition( "brightness" , new ChannelTypeUID("hue:brightness") )
				),
				null,	// List<ChannelGroupDefinition> channelGroupDefinitions
				null, 	// Map<String, String> properties
				new URI("thing-type:hue:0110")	// URI configDescriptionURI
				);

		return thingType;
	}
	
	
	/**
	 * The brightness channel is the only one, shared in type with the dimmable plug hue:0110.
	 */
	private ThingType createHueDimmableLightThingType() throws IllegalArgumentException, URISyntaxException{
		ThingType thingType = new ThingType(
				new ThingTypeUID("hue:0100"), 
				Arrays.asList("hue:bridge"), // <supported-bridge-type-ref>
				"Dimmable Light", 			// <label>
				"A dimmable light.", // <description>
				Arrays.asList( // <channels>
						new ChannelDefinition( "brightness" , new ChannelTypeUID("hue:brightness") )
				),
				null,	// List<ChannelGroupDefinition> channelGroupDefinitions
				null, 	// Map<String, String> properties
				new URI("thing-type:hue:0100")	// URI configDescriptionURI
				);

		return thingType;
	}

	/**
	 * A switch-only light whose channel matches the on/off plug hue:0010.
	 */
	private ThingType createHueOnOffLightThingType() throws IllegalArgumentException, URISyntaxException{
		ThingType thingType = new ThingType(
				new ThingTypeUID("hue:0000"), 
				Arrays.asList("hue:bridge"), // <supported-bridge-type-ref>
				"On/Off Light", 			// <label>
				"A light that could be switched on and off.", // <description>
				Arrays.asList( // <channels>
						new ChannelDefinition( "switch" , new ChannelTypeUID("hue:switch") )
				),
				null,	// List<ChannelGroupDefinition> channelGroupDefinitions
				null, 	// Map<String, String> properties
				new URI("thing-type:hue:0000")	// URI configDescriptionURI
				);

		return thingType;
	}
	
	
	/**
	 * The plug counterpart of hue:0000, with the same switch channel under its own UID and config
	 * URI.
	 */
	private ThingType createHueOnOffPlugThingType() throws IllegalArgumentException, URISyntaxException{
		ThingType thingType = new ThingType(
				new ThingTypeUID("hue:0010"), 
				Arrays.asList("hue:bridge"), // <supported-bridge-type-ref>
				"On/Off Plug-in Unit", 			// <label>
				"An outlet that could be switched on and off.", // <description>
				Arrays.asList( // <channels>
						new ChannelDefinition( "switch" , new ChannelTypeUID("hue:switch") )
				),
				null,	// List<ChannelGroupDefinition> channelGroupDefinitions
				null, 	// Map<String, String> properties
				new URI("thing-type:hue:0010")	// URI configDescriptionURI
				);

		return thingType;
	}
}
