package de.eq3.ccu.eshbridge;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.ParamsetDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.ccu.virtualdevice.service.VirtualChannelFactory;
import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class ThingChannelFactory.
 */
public class ThingChannelFactory extends VirtualChannelFactory {

    /**
     * Instantiates a new thing virtual channel factory.
     */
    private ThingChannelFactory() {
        // Do not allow instantiation;
    }


    /**
     * Creates the channel.
     *
     * @param virtualDevice the virtual device for which the virtual channel shall be created
     * @param channelIndex the channel index
     * @return the virtual channel of type:
     *            TYPE_LIGHT_ON_OFF (also for any other type)
     *            TYPE_LIGHT_DIM
     *            TYPE_LIGHT_RGB_DIM
     *            TYPE_LIGHT_RGBW_DIM
     *            TYPE_LIGHT_GROUP
     *            TYPE_LIGHT_WHITE_DIM
     */
    static VirtualChannel createChannel(final ThingDevice virtualDevice,
    		final int channelIndex) {
        DeviceDescription channelBaseDescription = null;
        VirtualChannel stateChannel = null;

        channelBaseDescription = createBaseChannelDescription(virtualDevice, virtualDevice.getDeviceDescription().getType() + "-CH",
            channelIndex);

        switch(channelBaseDescription.getType()) {        		
            case (ThingDevice.DEVICE_DESCRIPTION_TYPE_LIGHT_ON_OFF + "-CH"):
            default:
                stateChannel = createOnOffChannel(channelBaseDescription, virtualDevice);
                break;

            case (ThingDevice.DEVICE_DESCRIPTION_TYPE_LIGHT_DIM + "-CH"):
                stateChannel = createDimChannel(channelBaseDescription, virtualDevice);
                break;

            case (ThingDevice.DEVICE_DESCRIPTION_TYPE_LIGHT_RGB_DIM + "-CH"):
                stateChannel = createRGBDimChannel(channelBaseDescription, virtualDevice);
                break;

            case (ThingDevice.DEVICE_DESCRIPTION_TYPE_LIGHT_RGBW_DIM + "-CH"):
            case (ThingDevice.DEVICE_DESCRIPTION_TYPE_LIGHT_GROUP + "-CH"):
        		stateChannel = createRGBWDimChannel(channelBaseDescription, virtualDevice);
            	break;

            case (ThingDevice.DEVICE_DESCRIPTION_TYPE_LIGHT_WHITE_DIM + "-CH"):
                stateChannel = createTunableWhiteDimChannel(channelBaseDescription, virtualDevice);
                break;
        }

        return stateChannel;
    }


    /**
     * Creates the tunable white dim channel.
     *
     * @param channelBaseDescription the channel base description
     * @param virtualDevice the virtual device
     * @return the virtual channel
     */
    private static VirtualChannel createTunableWhiteDimChannel(final DeviceDescription channelBaseDescription,
    		final ThingDevice virtualDevice) {
        RpcStruct rpcStructValues = new RpcStruct();

        addBaseParameters(rpcStructValues);
        rpcStructValues.put(ThingDevice.PARAMSET_VALUES_WHITE, "2700");

        ThingChannel stateChannel = new ThingChannel(virtualDevice);
        stateChannel.setDeviceDescription(channelBaseDescription);
        stateChannel.initParamset("VALUES", rpcStructValues);
        stateChannel.initParamset("MASTER", new RpcStruct());
        generateThingTunableWhiteDimStateChannelParameterSetDescriptions(stateChannel);

        return stateChannel;
    }

    /**
     * Creates the dim channel.
     *
     * @param channelBaseDescription the channel base description
     * @param virtualDevice the virtual device
     * @return the virtual channel
     */
    private static VirtualChannel createDimChannel(
            final DeviceDescription channelBaseDescription, final ThingDevice virtualDevice) {
        RpcStruct rpcStructValues = new RpcStruct();

        addBaseParameters(rpcStructValues);

        ThingChannel stateChannel = new ThingChannel(virtualDevice);
        stateChannel.setDeviceDescription(channelBaseDescription);
        stateChannel.initParamset("VALUES", rpcStructValues);
        stateChannel.initParamset("MASTER", new RpcStruct());
        generateThingDimStateChannelParameterSetDescriptions(stateChannel);

        return stateChannel;
    }

    /**
     * Creates the on-off channel.
     *
     * @param channelBaseDescription the channel base description
     * @param virtualDevice the virtual device
     * @return the virtual channel
     */
    private static VirtualChannel createOnOffChannel(
            final DeviceDescription channelBaseDescription, final ThingDevice virtualDevice) {
        RpcStruct rpcStructValues = new RpcStruct();

        addBaseParameters(rpcStructValues);

        ThingChannel stateChannel = new ThingChannel(virtualDevice);
        stateChannel.setDeviceDescription(channelBaseDescription);
        stateChannel.initParamset("VALUES", rpcStructValues);
        stateChannel.initParamset("MASTER", new RpcStruct());
        generateThingOnOffStateChannelParameterSetDescriptions(stateChannel);

        return stateChannel;
    }

    /**
     * Creates the RGB dim channel.
     *
     * @param channelBaseDescription the channel base description
     * @param virtualDevice the virtual device
     * @return the virtual channel
     */
    private static VirtualChannel createRGBDimChannel(final DeviceDescription channelBaseDescription,
    		final ThingDevice virtualDevice) {
        RpcStruct rpcStructValues = new RpcStruct();

        addBaseParameters(rpcStructValues);
        rpcStructValues.put(ThingDevice.PARAMSET_VALUES_RGB, "rgb(255,255,255)");

        ThingChannel stateChannel = new ThingChannel(virtualDevice);
        stateChannel.setDeviceDescription(channelBaseDescription);

        stateChannel.initParamset("VALUES", rpcStructValues);
        stateChannel.initParamset("MASTER", new RpcStruct());
        generateThingRGBStateChannelParameterSetDescriptions(stateChannel);

        return stateChannel;
    }

    /**
     * Creates the RGBW dim channel.
     *
     * @param channelBaseDescription the channel base description
     * @param virtualDevice the virtual device
     * @return the virtual channel
     */
    private static VirtualChannel createRGBWDimChannel(final DeviceDescription channelBaseDescription, final ThingDevice virtualDevice) {
        RpcStruct rpcStructValues = new RpcStruct();

        addBaseParameters(rpcStructValues);
        rpcStructValues.put(ThingDevice.PARAMSET_VALUES_RGBW, "rgb(255,255,255,255)");
        rpcStructValues.put(ThingDevice.PARAMSET_VALUES_WHITE, "2000");

        ThingChannel stateChannel = new ThingChannel(virtualDevice);
        stateChannel.setDeviceDescription(channelBaseDescription);

        stateChannel.initParamset("VALUES", rpcStructValues);
        stateChannel.initParamset("MASTER", new RpcStruct());
        generateThingRGBWStateChannelParameterSetDescriptions(stateChannel);

        return stateChannel;
    }


    /**
     * Adds the base parameters to the given RpcStruct.
     *
     * @param baseParameters the base parameters rpc struct
     */
    private static void addBaseParameters(final RpcStruct baseParameters) {
        baseParameters.put(ThingDevice.PARAMSET_VALUES_CONNECTION_STATE,"OFFLINE");
        baseParameters.put(ThingDevice.PARAMSET_VALUES_LEVEL, 0);
    }

    /**
     * Creates the ThingOnOffState channel parameter set descriptions.
     *
     * @param stateChannel the virtual channel
     */
    private static void generateThingOnOffStateChannelParameterSetDescriptions(ThingChannel stateChannel) {
    	
        Map<String, ParamsetDescription> stateParamsetDescriptions = new HashMap<String, ParamsetDescription>();
        RpcStruct rpcStruct = new RpcStruct();
    
        rpcStruct.put(ThingDevice.PARAMSET_VALUES_LEVEL,
                createBaseFloatParameterDescription(ThingDevice.PARAMSET_VALUES_LEVEL, "DIMMER.LEVEL", 0, 1, 0, 0, "100%"));
        	
        ParamsetDescription paramsetDesc = new ParamsetDescription(rpcStruct);
        stateParamsetDescriptions.put("VALUES", paramsetDesc);
        stateParamsetDescriptions.put("MASTER", new ParamsetDescription(new RpcStruct()));
        
        stateChannel.setParamsetDescriptions(stateParamsetDescriptions);
    }

    /**
     * Creates the ThingTunableWhite type ThingDevice channel parameter set descriptions.
     *
     * @param stateChannel the virtual channel
     */
    private static void generateThingTunableWhiteDimStateChannelParameterSetDescriptions(ThingChannel stateChannel) {
    	
        Map<String, ParamsetDescription> stateParamsetDescriptions = new HashMap<String, ParamsetDescription>();
        RpcStruct rpcStruct = new RpcStruct();

        rpcStruct.put(ThingDevice.PARAMSET_VALUES_LEVEL,
                createBaseFloatParameterDescription(ThingDevice.PARAMSET_VALUES_LEVEL, "DIMMER.LEVEL", 0, 1, 0, 0, "100%"));
        rpcStruct.put(ThingDevice.PARAMSET_VALUES_WHITE,
        		createBaseFloatParameterDescription(ThingDevice.PARAMSET_VALUES_WHITE, "COLORTEMP.WHITE", 2700, 6500, 2700, 1, "100%"));

        ParamsetDescription paramsetDesc = new ParamsetDescription(rpcStruct);
        stateParamsetDescriptions.put("VALUES", paramsetDesc);
        stateParamsetDescriptions.put("MASTER", new ParamsetDescription(new RpcStruct()));
        
        stateChannel.setParamsetDescriptions(stateParamsetDescriptions);
    }

    /**
     * Creates the ThingDim type ThingDevice channel parameter set descriptions.
     *
     * @param stateChannel the virtual channel
     */
    private static void generateThingDimStateChannelParameterSetDescriptions(ThingChannel stateChannel) {
    	
        Map<String, ParamsetDescription> stateParamsetDescriptions = new HashMap<String, ParamsetDescription>();
        RpcStruct rpcStruct = new RpcStruct();

        rpcStruct.put(ThingDevice.PARAMSET_VALUES_LEVEL,
                createBaseFloatParameterDescription(ThingDevice.PARAMSET_VALUES_LEVEL, "DIMMER.LEVEL", 0, 1, 0, 0, "100%"));

        ParamsetDescription paramsetDesc = new ParamsetDescription(rpcStruct);
        stateParamsetDescriptions.put("VALUES", paramsetDesc);
        stateParamsetDescriptions.put("MASTER", new ParamsetDescription(new RpcStruct()));
        
        stateChannel.setParamsetDescriptions(stateParamsetDescriptions);
    }

    /**
     * Creates the ThingRGB type ThingDevice channel parameter set descriptions.
     *
     * @param stateChannel the virtual channel
     */
    private static void generateThingRGBStateChannelParameterSetDescriptions(ThingChannel stateChannel) {
    	
        Map<String, ParamsetDescription> stateParamsetDescriptions = new HashMap<String, de.eq3.cbcs.legacy.bidcos.rpc.objects.ParamsetDescription>();
        RpcStruct rpcStruct = new RpcStruct();
    
        rpcStruct.put(ThingDevice.PARAMSET_VALUES_LEVEL,
                createBaseFloatParameterDescription(ThingDevice.PARAMSET_VALUES_LEVEL, "DIMMER.LEVEL", 0, 1, 0, 0, "100%"));
        rpcStruct.put(ThingDevice.PARAMSET_VALUES_RGB,
        		createBaseStringParameterDescription("RGB", "rgb(255,255,255)", "RGB_COLOR.RGB", 1));
        	
        ParamsetDescription paramsetDesc = new ParamsetDescription(rpcStruct);
        stateParamsetDescriptions.put("VALUES", paramsetDesc);
        stateParamsetDescriptions.put("MASTER", new ParamsetDescription(new RpcStruct()));
        
        stateChannel.setParamsetDescriptions(stateParamsetDescriptions);
    }

    /**
     * Creates the ThingRGBW type ThingDevice channel parameter set descriptions.
     *
     * @param stateChannel the virtual channel
     */
    private static void generateThingRGBWStateChannelParameterSetDescriptions(ThingChannel stateChannel) {
    	
        Map<String, ParamsetDescription> stateParamsetDescriptions = new HashMap<String, ParamsetDescription>();
        RpcStruct rpcStruct = new RpcStruct();

        rpcStruct.put(ThingDevice.PARAMSET_VALUES_LEVEL,
                createBaseFloatParameterDescription(ThingDevice.PARAMSET_VALUES_LEVEL, "DIMMER.LEVEL", 0, 1, 0, 0, "100%"));
        rpcStruct.put(ThingDevice.PARAMSET_VALUES_RGBW,
        		createBaseStringParameterDescription(ThingDevice.PARAMSET_VALUES_RGBW, "rgb(255,255,255,255)", "RGBW_COLOR.RGBW", 1));
        rpcStruct.put(ThingDevice.PARAMSET_VALUES_WHITE,
        		createBaseFloatParameterDescription(ThingDevice.PARAMSET_VALUES_WHITE, "COLORTEMP.WHITE", 2000, 6500, 2000, 1, "100%"));

        ParamsetDescription paramsetDesc = new ParamsetDescription(rpcStruct);
        stateParamsetDescriptions.put("VALUES", paramsetDesc);
        stateParamsetDescriptions.put("MASTER", new ParamsetDescription(new RpcStruct()));
        
        stateChannel.setParamsetDescriptions(stateParamsetDescriptions);
    }
    

}
