/*
 * Wraps a smart-home Thing from the lightify or hue binding as a virtual device with one state
 * channel. The constructor derives a unique serial from the thing's label and records it in the
 * shared serial-to-thing map. It then builds the device description from the type chosen by
 * getHmType, lets VirtualDeviceUtils set up the maintenance channel, appends the state channel
 * from ThingChannelFactory, and adds SOFTONOFF to that channel's MASTER paramset. This order
 * matters: the factory reads the description type, and the SOFTONOFF step reads the channel list.
 * setValue mirrors each written value into the addressed channel's VALUES paramset.
 */
package de.eq3.ccu.eshbridge;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.ParamsetDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.ccu.virtualdevice.service.VirtualChannelFactory;
import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.ccu.virtualdevice.service.utils.VirtualDeviceUtils;
import de.eq3.esh.binding.lightify.LightifyBindingConstants;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.binding.hue.HueBindingConstants;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingTypeUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * ThingDevice wraps the ThingOnOff, Dim, etc. Devices as virtual devices to the 
 * HmESHBridge. Manages channel creation and updates using the virtual channel 
 * factory.
 *
 */
public class ThingDevice extends VirtualDevice {
	
	private Logger logger = LoggerFactory.getLogger(ThingDevice.class);

    /**
     * Device types that getHmType can return. ThingChannelFactory appends "-CH" to the type to
     * pick the channel layout, so the two bridge types fall into its default on-off channel.
     */
    public static final String DEVICE_DESCRIPTION_TYPE_LIGHT_ON_OFF = "VIR-LG-ONOFF";
    public static final String DEVICE_DESCRIPTION_TYPE_LIGHT_DIM = "VIR-LG-DIM";
    public static final String DEVICE_DESCRIPTION_TYPE_LIGHT_RGB = "VIR-LG-RGB";
    public static final String DEVICE_DESCRIPTION_TYPE_LIGHT_RGB_DIM = "VIR-LG-RGB-DIM";
    public static final String DEVICE_DESCRIPTION_TYPE_LIGHT_RGBW = "VIR-LG-RGBW";
    public static final String DEVICE_DESCRIPTION_TYPE_LIGHT_RGBW_DIM = "VIR-LG-RGBW-DIM";
    public static final String DEVICE_DESCRIPTION_TYPE_LIGHT_WHITE = "VIR-LG-WHITE";
    public static final String DEVICE_DESCRIPTION_TYPE_LIGHT_WHITE_DIM = "VIR-LG-WHITE-DIM";
    public static final String DEVICE_DESCRIPTION_TYPE_LIGHT_GROUP = "VIR-LG-GROUP";
    public static final String DEVICE_DESCRIPTION_TYPE_BRIDGE_LIGHTIFY = "VIR-OL-GTW";
    public static final String DEVICE_DESCRIPTION_TYPE_BRIDGE_HUE = "VIR-HUE-GTW";
    /**
     * Position in getChannels() where updateMaintanceChannel expects the state channel that
     * initChannels appends.
     */
    private static final int STATE_CHANNEL_INDEX = 1;

    /**
     * Keys of the state channel's VALUES paramset; ThingChannelFactory seeds ConnectionState with
     * "OFFLINE" and LEVEL with 0.
     */
    public static final String PARAMSET_VALUES_LEVEL = "LEVEL";
    public static final String PARAMSET_VALUES_RGB = "RGB";
    public static final String PARAMSET_VALUES_RGBW = "RGBW";
    public static final String PARAMSET_VALUES_WHITE = "WHITE";
    public static final String PARAMSET_VALUES_CONNECTION_STATE = "ConnectionState";
    public static final String PARAMSET_MASTER_SOFTONOFF = "SOFTONOFF";

    /**
     * Serial prefixes. ThingDeviceListener.isResponsible claims exactly the addresses starting
     * with one of these.
     */
    public static final String ThingDeviceIdentifierLightify = "OL-";
    public static final String ThingDeviceIdentifierHue = "HU-";
    
    private String serialNumber;
    private String descriptionType;
    
    private Thing thing;

    /**
     * Creates a ThingDevice according to the given parameter. 
     *
     * @param thing the thing to wrap
     * @param deviceMapping the mapping of serial numbers to things, used to keep serial numbers unique
     */
    public ThingDevice(Thing thing, HashMap<String, Thing> deviceMapping) {

        this.thing = thing;
        
        // Only the first 11 label characters go into the serial, or the whole label if it is
        // shorter; for example, "Kitchen Lamp 1" gives "OL-Kitchen Lam".
        int endIndex = 11;
        int startIndex = 0;
        
	    if (thing.getLabel().length() < endIndex)
	    {
	    	endIndex = thing.getLabel().length();
	    }
        
	    // Any binding id other than "lightify" gets the hue prefix.
	    if (thing.getThingTypeUID().getBindingId().equals("lightify"))
	    {
	    	serialNumber = ThingDeviceIdentifierLightify + thing.getLabel().substring(startIndex, endIndex);
	    }
	    else
	    {
	    	serialNumber = ThingDeviceIdentifierHue + thing.getLabel().substring(startIndex, endIndex);
	    }
	    
	    /*
	     * Ensure unique serial numbers
	     */
	    Thing existsThing = deviceMapping.get(serialNumber);

    	
	    // A serial already held by the same thing UID is reused unchanged; only a different thing
	    // forces a new one.
	    if (existsThing != null)
	    {
	    	if (!existsThing.getUID().equals(thing.getUID()))
	    	{
		    	logger.debug("not unique serial number");
		
		    	int count = 1;
		    	
		    	// Drops the last two characters so that the two-digit counter keeps the length;
		    	// "OL-Kitchen Lam" is tried as "OL-Kitchen L01", then "OL-Kitchen L02", and so on.
		    	String tmp = serialNumber.substring(0, serialNumber.length()-2);
		    	serialNumber = tmp;
		    	
		    	boolean stop = false;
		    	
		    	while (!stop)
		    	{
		    		serialNumber = tmp + String.format("%02d",count);
		    		
		    		// Stops at the first candidate that is free or already belongs to this thing.
		    		if (deviceMapping.get(serialNumber) == null || deviceMapping.get(serialNumber).getUID().equals(thing.getUID()))
		    			stop = true;
		    		
		    		count++;
		    	}
	    	}
	    }
	    
	    
	    // Claims the serial in the map shared with ThingDeviceService, so later devices see it as
	    // taken.
	    deviceMapping.put(serialNumber, thing);
	    
	    // A missing GROUP property yields false, because parseBoolean returns false for null.
	    boolean group = Boolean.parseBoolean((String) getThing().getProperties().get(LightifyBindingConstants.GROUP));
        descriptionType = getHmType(thing.getThingTypeUID(), group);
    	
    	// Must run before initChannels, since ThingChannelFactory.createChannel reads this
    	// description's type.
    	generateDeviceDescription(serialNumber, descriptionType);
    	
		//init maintenance channel & thing information
    	ThingChannel maintenanceChannel = new ThingChannel(this);
        VirtualDeviceUtils.initVirtualDevice(this, maintenanceChannel);
    	
    	//init channels
    	initChannels();
    	
    	//update master parameter set of the state channel
    	updateMaintanceChannel();
    }

	/**
	 * Adds the SOFTONOFF parameter to the MASTER paramset of the state channel,
	 * taking its value from the thing configuration.
	 */
	private void updateMaintanceChannel() {
		
		// Valid only after initChannels has appended the state channel.
		VirtualChannel virtualChannel = (VirtualChannel) this.getChannels().get(STATE_CHANNEL_INDEX);
	    // add MASTER paramset
		ParamsetDescription paramsetDescription = virtualChannel.getParamsetDescription("MASTER");
		// Declares SOFTONOFF in the MASTER description as a float from 0 to 65535 with default 0
		// and unit "s".
		paramsetDescription.put(PARAMSET_MASTER_SOFTONOFF,
    			VirtualChannelFactory.createBaseFloatParameterDescription(PARAMSET_MASTER_SOFTONOFF, "", 0, 65535, 0, 0, "s"));
		
		
		Map<String, Object> configMap = new HashMap<>();
		float softonoff= new Float(0);
		
		// Uses the thing configuration value when it is present (expected as a BigDecimal);
		// otherwise SOFTONOFF stays 0.
		if (thing.getConfiguration().containsKey(PARAMSET_MASTER_SOFTONOFF))
		{
			softonoff = ((BigDecimal) thing.getConfiguration().get(PARAMSET_MASTER_SOFTONOFF)).floatValue();
		}
		
		configMap.put(PARAMSET_MASTER_SOFTONOFF, softonoff);
		
		
    	virtualChannel.getParamset("MASTER").putAll(configMap);
	
		
	}

    /**
     * @return the thing
     */
    public Thing getThing() {
        return thing;
    }

    @Override
    public void setValue(Object value, String address, String value_key)
    {
    	super.setValue(value, address, value_key);
    	
    	// Besides the base-class handling, copies the single key and value into the VALUES
    	// paramset of the channel matching the address; addresses without a channel are skipped.
    	VirtualChannel virtualChannel = getVirtualChannel(address);
    	
    	if (virtualChannel != null)
    	{
    		HashMap<String, Object> values = new HashMap<String, Object>();
    		values.put(value_key, value);
    		virtualChannel.putParamset("VALUES", new RpcStruct(values));
    	}
	}

	/**
     * Generate the DeviceDescription and assign it to the device
     * @param serial
     * @param deviceDescriptionType
     */
    private void generateDeviceDescription(String serial, String deviceDescriptionType) {
    	DeviceDescription deviceDescription = new DeviceDescription();
        // The serial doubles as the device address, which is what ThingDeviceListener's prefix
        // check sees.
        deviceDescription.setAddress(serial);
        deviceDescription.setType(deviceDescriptionType);
        deviceDescription.setParent("");
        deviceDescription.setParentType("");
        deviceDescription.setLinkSourceRoles("");
        deviceDescription.setLinkTargetRoles("");
        deviceDescription.setGroup("");
        deviceDescription.setTeamChannels(new String[]{});
        deviceDescription.setTeam("");
        deviceDescription.setTeamTag("");
        deviceDescription.setInterfaceSerialNumber("");
        deviceDescription.setFirmwareVersion("1.0.0");
        deviceDescription.setAvailableFirmwareVersion("1.0.0");
        deviceDescription.setFlags(1);
        setDeviceDescription(deviceDescription);
    }

    /**
     * Create the corresponding state channel for this device.
     */
    private void initChannels() {
        // The state channel always uses index 1, matching STATE_CHANNEL_INDEX.
        VirtualChannel channel = ThingChannelFactory.createChannel(this, 1);

        List<VirtualChannel> virtualChannels = getChannels();
        virtualChannels.add(channel);
        this.setChannels(virtualChannels);
    }

    /**
     * Maps a thing type (and, for extended colour lights, the group flag) to a device type;
     * unrecognised types return null.
     */
    private String getHmType(ThingTypeUID thingTypeUID, boolean group) {
		logger.debug("ThingTypeUID: " + thingTypeUID.getAsString());
		
		if (thingTypeUID.equals(LightifyBindingConstants.THING_TYPE_ON_OFF_LIGHT) || 
				thingTypeUID.equals(LightifyBindingConstants.THING_TYPE_PLUG) || 
				thingTypeUID.equals(HueBindingConstants.THING_TYPE_ON_OFF_LIGHT) || 
				thingTypeUID.equals(HueBindingConstants.THING_TYPE_ON_OFF_PLUG))
		{
			return ThingDevice.DEVICE_DESCRIPTION_TYPE_LIGHT_ON_OFF;
		}
		else if (thingTypeUID.equals(LightifyBindingConstants.THING_TYPE_WHITE_DIMMER_LIGHT))
		{
			return ThingDevice.DEVICE_DESCRIPTION_TYPE_LIGHT_WHITE_DIM;
		}
		else if (thingTypeUID.equals(LightifyBindingConstants.THING_TYPE_DIMMER_LIGHT) || 
				thingTypeUID.equals(HueBindingConstants.THING_TYPE_DIMMABLE_LIGHT) || 
				thingTypeUID.equals(HueBindingConstants.THING_TYPE_DIMMABLE_PLUG))
		{
			return ThingDevice.DEVICE_DESCRIPTION_TYPE_LIGHT_DIM;
		}
		else if (thingTypeUID.equals(LightifyBindingConstants.THING_TYPE_COLOR_DIMMER_LIGHT) || 
				thingTypeUID.equals(HueBindingConstants.THING_TYPE_COLOR_LIGHT))
		{
			return ThingDevice.DEVICE_DESCRIPTION_TYPE_LIGHT_RGB_DIM;
		}
		else if (thingTypeUID.equals(LightifyBindingConstants.THING_TYPE_EXT_COLOR_LIGHT) || 
				thingTypeUID.equals(HueBindingConstants.THING_TYPE_EXTENDED_COLOR_LIGHT))
		{
			// Grouped extended-colour lights get the group type, which the factory builds with the
			// same RGBW layout.
			if (group)
				return ThingDevice.DEVICE_DESCRIPTION_TYPE_LIGHT_GROUP;
			else
				return ThingDevice.DEVICE_DESCRIPTION_TYPE_LIGHT_RGBW_DIM;
		}
		else if (thingTypeUID.equals(LightifyBindingConstants.THING_TYPE_DIMMER_LIGHT) || 
				thingTypeUID.equals(HueBindingConstants.THING_TYPE_DIMMABLE_LIGHT) || 
				thingTypeUID.equals(HueBindingConstants.THING_TYPE_DIMMABLE_PLUG))
		{
			return ThingDevice.DEVICE_DESCRIPTION_TYPE_LIGHT_DIM;
		}
		else if (thingTypeUID.equals(LightifyBindingConstants.THING_TYPE_BRIDGE))
		{
			return ThingDevice.DEVICE_DESCRIPTION_TYPE_BRIDGE_LIGHTIFY;
		}
		else if (thingTypeUID.equals(HueBindingConstants.THING_TYPE_BRIDGE))
		{
			return ThingDevice.DEVICE_DESCRIPTION_TYPE_BRIDGE_HUE;
		}
		
		return null;
	}
    

}
