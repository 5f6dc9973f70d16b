package de.eq3.cbcs.devicemanagement;

/**
 * Progress of the firmware update (OTAU) of a device.
 */
public class DeviceUpdateMetaData {

    private volatile int requestedAddress;
    private volatile boolean continuable = true;

    /**
     * @return the image address the device asked for next
     */
    public int getRequestedAddress() {
        return requestedAddress;
    }

    public void setRequestedAddress(int requestedAddress) {
        this.requestedAddress = requestedAddress;
    }

    /**
     * @return false if the device reported that it cannot continue the update
     */
    public boolean isContinuable() {
        return continuable;
    }

    public void setContinuable(boolean continuable) {
        this.continuable = continuable;
    }
}
