/*
 * Declares what the rest of the code needs from an access point. That covers its identity and
 * address, the devices it serves, an inclusion mode with a whitelist and a transaction manager. It
 * also covers timestamps and flags for inclusion timeouts, connects and disconnects, lazy loading,
 * duty cycle and a security counter offset.
 */
package de.eq3.cbcs.devicemanagement;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public interface IAccessPoint {

    String getID();

    String getAddress();

    void setAddress(String address);

    void addDevice(IDevice device);

    IDevice getDevice(String deviceID);

    /**
     * Returns a ConcurrentHashMap of the concrete HMIPDevice type keyed by string, while addDevice
     * and getDevice work with IDevice.
     */
    ConcurrentHashMap<String, HMIPDevice> getDeviceMap();

    InclusionMode getInclusionMode();

    void setInclusionMode(InclusionMode inclusionMode);

    /**
     * Three overloads fill the whitelist from metadata, from one address or from many addresses.
     * Lookup and removal work by address and return the metadata.
     */
    void addToInclusionWhiteList(InclusionMetadata inclusionMetadata);

    void addToInclusionWhiteList(String address);
    
    void addToInclusionWhiteList(Collection<String> addresses);

    InclusionMetadata getInclusionDataFromWhiteList(String address);
    
    InclusionMetadata removeFromInclusionWhiteList(String address);

    void clearInclusionWhiteList();

    boolean inclusionWhiteListContains(String address);

    TransactionManager getTransactionManager();

    void setInclusionTimerID(long timerID);

    long getInclusionTimerID();
    
    void setInclusionTimeoutTimestamp(long timestamp);
    
    long getInclusionTimeoutTimestamp();
    
    long getDisconnectTimestamp();

    void setDisconnectTimestamp(long timestamp);

    boolean isLazyLoad();

    void setLazyLoad(boolean lazyLoad);

    float getDutyCycle();

    long getFirstConnectTimestamp();

    void setFirstConnectTimestamp(long timestamp);

    boolean wasFirstConnectAfterReset();

    void setFirstConnectionAfterReset(int value);

    long getSecurityCounterOffset();

    void setSecurityCounterOffset(long securityCounterOffset);
    
    IVersionInformation getVersionInformation();
    
    void setVersionInformation(IVersionInformation versionInformation);
    
    boolean isConnected();
    
    void setConnected(boolean connected);
    
    long getLastConnectTimestamp();
    
    void setLastConnectTimestamp(long timestamp);
    
}
