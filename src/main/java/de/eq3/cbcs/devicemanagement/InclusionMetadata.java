package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;

/**
 * Entry of the inclusion white list of an access point: the SGTIN of a device and, if known, the key to include it
 * with.
 */
public class InclusionMetadata {

    private final String deviceID;
    private final InclusionKeyMode keyMode;
    private final byte[] inclusionKey;

    public InclusionMetadata(String deviceID) {
        this(deviceID, null, null);
    }

    public InclusionMetadata(String deviceID, InclusionKeyMode keyMode, byte[] inclusionKey) {
        this.deviceID = deviceID;
        this.keyMode = keyMode;
        this.inclusionKey = inclusionKey;
    }

    public String getDeviceID() {
        return deviceID;
    }

    /**
     * @return the key mode, null if no key is given
     */
    public InclusionKeyMode getKeyMode() {
        return keyMode;
    }

    /**
     * @return the inclusion key, null if no key is given
     */
    public byte[] getInclusionKey() {
        return inclusionKey;
    }
}
