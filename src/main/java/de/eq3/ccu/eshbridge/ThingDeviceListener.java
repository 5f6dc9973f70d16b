package de.eq3.ccu.eshbridge;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.Paramset;
import de.eq3.ccu.virtualdevice.service.IVirtualDeviceListener;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.lib.util.Eq3Logger;

/**
 * Listener which is registered to the 
 * HmESHBridge virtualDeviceHolder, to react on GUI react.
 */
public class ThingDeviceListener implements IVirtualDeviceListener {

    /** The log. */
    private static Eq3Logger log = new Eq3Logger(ThingDeviceListener.class);

    /** The hm ESH bridge. */
    private HmESHBridge runtime;

    /**
     * Instantiates a new thing device listener.
     */
    public ThingDeviceListener(HmESHBridge hmESHBridge) {
        runtime = hmESHBridge;
    }

    /**
     * Nothing to do.
     *
     * @param virtualDevice the virtual device
     * @param deviceAddress the device address
     * @param parameterName the parameter name
     * @param value the value
     */
    @Override
    public void valueChanged(final VirtualDevice virtualDevice, final String deviceAddress,
            final String parameterName, final Object value) {        
    }

    /**
     * Nothing to do.
     *
     * @param deviceAddress the device address
     * @param paramsetType the paramset type
     * @param paramset the paramset
     */
    @Override
    public void paramsetChanged(final String deviceAddress,
            final String paramsetType, final Paramset paramset) {
    }

    /**
     * Try to delete a deleted virtual device from the bridge also.
     *
     * @param virtualDevice the virtual device
     */
    @Override
    public void virtualDeviceDeleted(final VirtualDevice virtualDevice) {
        if (virtualDevice instanceof ThingDevice) {
            runtime.deleteThing(virtualDevice);
        }
    }

	@Override
	public boolean isResponsible(String deviceAddress) {
		if (deviceAddress.startsWith(ThingDevice.ThingDeviceIdentifierLightify) || deviceAddress.startsWith(ThingDevice.ThingDeviceIdentifierHue))
		{
			log.debug("Responsible for address {}", deviceAddress);
			return true;
		}
		
		log.debug("Not Responsible for address {}", deviceAddress);
		return false;
	}

}
