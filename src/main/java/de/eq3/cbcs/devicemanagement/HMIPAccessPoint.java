/*
 * Holds the in-memory state of one access point named by its adapter ID: its devices keyed by
 * address, a whitelist of devices allowed during inclusion, connection and duty-cycle timestamps,
 * version data and counters. The device map and the whitelist are ConcurrentHashMaps, while the
 * scalar fields are plain fields with no synchronization. addDevice links each device back to this
 * access point before storing it. Switching inclusion mode to MODE_OFF clears the whitelist and
 * the inclusion timeout together. setConnected stamps the current time as either the last connect
 * or the disconnect time, depending on the new state.
 */
package de.eq3.cbcs.devicemanagement;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/*
 * This class represents a HMIPAccessPoint
 * It implements IAccessPoint.
 */
public class HMIPAccessPoint implements IAccessPoint {

    private final String id;
    private String address;

    private InclusionMode inclusionMode = InclusionMode.MODE_OFF;

    /**
     * Keyed by device address. getDeviceMap returns this map itself, so changes made by callers
     * act directly on this access point.
     */
    private ConcurrentHashMap<String, HMIPDevice> accessPointDevicesMap = new ConcurrentHashMap<>();

    /**
     * Keyed by device ID. All entries are dropped whenever the inclusion mode is set to MODE_OFF.
     */
    private ConcurrentHashMap<String, InclusionMetadata> inclusionWhiteList = new ConcurrentHashMap<>();

    private final TransactionManager transactionManager;

    /**
     * getApplicationSequenceNumber increments this before returning it, so the first value handed
     * out is 1. After 127 the byte wraps to -128.
     */
    private byte applicationSequenceNumber = 0;

    private long inclusionTimerID = 0;
    /**
     * 0 means no timeout is set, and it is reset to 0 when inclusion turns off.
     */
    private long inclusionTimeoutTimestamp = 0;
    private long disconnectTimestamp = 0;

    private boolean lazyLoad = false;

    private boolean connected = false;

    private float dutyCycle = 0;
    private long dutyCycleUpdateTimeStamp = 0;

    /**
     * Has no initializer, so it stays 0 until setFirstConnectTimestamp is called.
     */
    private long firstConnectTimeStamp;

    private boolean firstConnectionAfterReset = false;

    private long securityCounterOffset = 0;

    private IVersionInformation versionInformation = new VersionInformation();

    private long lastConnectTimeStamp;

    private final AccessPointUpdateMetaData accessPointUpdateMetaData = new AccessPointUpdateMetaData();

    /**
     * A new access point starts out needing a network key backup.
     */
    private AccessPointNetworkKeyExchangeState nwkExchangeState = AccessPointNetworkKeyExchangeState.BACKUP_NEEDED;

    public HMIPAccessPoint(String adapterID) {
        transactionManager = new TransactionManager();
        id = adapterID;
    }

    @Override
    public boolean wasFirstConnectAfterReset() {
        return firstConnectionAfterReset;
    }

    @Override
    public void setFirstConnectionAfterReset(int firstConnect) {
        // Any non-zero value counts as true.
        this.firstConnectionAfterReset = firstConnect != 0;
    }

    @Override
    public IVersionInformation getVersionInformation() {
        return this.versionInformation;
    }

    @Override
    public void setVersionInformation(IVersionInformation versionInformation) {
        this.versionInformation = versionInformation;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public IDevice getDevice(String hmipAddress) {
        return accessPointDevicesMap.get(hmipAddress);
    }

    @Override
    public void addDevice(IDevice device) {
        // The back-reference is set before the device is stored. The cast throws
        // ClassCastException for devices that are not HMIPDevice, and a null address makes the
        // ConcurrentHashMap put throw NullPointerException.
        device.setAccessPoint(this);
        accessPointDevicesMap.put(device.getAddress(), (HMIPDevice)device);
    }


    @Override
    public ConcurrentHashMap<String, HMIPDevice> getDeviceMap() {
        return accessPointDevicesMap;
    }


    @Override
    public InclusionMode getInclusionMode() {
        return inclusionMode;
    }

    @Override
    public void setInclusionMode(InclusionMode inclusionMode) {
        this.inclusionMode = inclusionMode;
        // The check reads the newly assigned mode, so every call with MODE_OFF clears the
        // whitelist, even when inclusion was already off.
        if (this.inclusionMode == InclusionMode.MODE_OFF) {
            // Clean the whitelist
            inclusionWhiteList.clear();
            // reset timeout value
            inclusionTimeoutTimestamp = 0;
        }
    }

    @Override
    public void addToInclusionWhiteList(InclusionMetadata inclusionData) {
        // Keyed by getDeviceID, so a later entry for the same ID replaces the earlier metadata.
        inclusionWhiteList.put(inclusionData.getDeviceID(), inclusionData);
    }

    @Override
    public void addToInclusionWhiteList(String deviceId) {
        // Fresh metadata replaces any existing entry for this ID, discarding its data.
        inclusionWhiteList.put(deviceId, new InclusionMetadata(deviceId));
    }

    @Override
    public void addToInclusionWhiteList(Collection<String> deviceIds) {
        for (String id : deviceIds) {
            inclusionWhiteList.put(id, new InclusionMetadata(id));
        }
    }

    @Override
    public InclusionMetadata getInclusionDataFromWhiteList(String id) {
        return inclusionWhiteList.get(id);
    }

    @Override
    public InclusionMetadata removeFromInclusionWhiteList(String id) {
        // Returns the removed metadata, or null if the ID was not whitelisted.
        return this.inclusionWhiteList.remove(id);
    }

    @Override
    public void clearInclusionWhiteList() {
        this.inclusionWhiteList.clear();
    }

    @Override
    public boolean inclusionWhiteListContains(String id) {
        return this.inclusionWhiteList.containsKey(id);
    }

    @Override
    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    public byte getApplicationSequenceNumber() {
        applicationSequenceNumber++;
        return applicationSequenceNumber;
    }

    @Override
    public void setInclusionTimerID(long timerID) {
        inclusionTimerID = timerID;
    }

    @Override
    public long getInclusionTimerID() {
        return inclusionTimerID;
    }

    @Override
    public void setInclusionTimeoutTimestamp(long timestamp) {
        inclusionTimeoutTimestamp = timestamp;
    }

    @Override
    public long getInclusionTimeoutTimestamp() {
        return inclusionTimeoutTimestamp;
    }

    @Override
    public long getDisconnectTimestamp() {
        return disconnectTimestamp;
    }

    @Override
    public void setDisconnectTimestamp(long disconnectTimestamp) {
        this.disconnectTimestamp = disconnectTimestamp;
    }

    @Override
    public boolean isLazyLoad() {
        return lazyLoad;
    }

    @Override
    public void setLazyLoad(boolean lazyLoad) {
        this.lazyLoad = lazyLoad;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void setConnected(boolean connected) {
        // Each call records the current time, even if the connected state does not change. The
        // timestamp is written before the flag.
        if(connected) {
            setLastConnectTimestamp(System.currentTimeMillis());
        }
        else {
            setDisconnectTimestamp( System.currentTimeMillis() );
        }
        this.connected = connected;
    }

    @Override
    public float getDutyCycle() {
        return dutyCycle;
    }

    public void setDutyCycle(float dutyCycle) {
        this.dutyCycle = dutyCycle;
        // Pairs the value with the time it was set, so readers can judge how old the duty cycle
        // is.
        this.dutyCycleUpdateTimeStamp = System.currentTimeMillis();
    }

    public long getDutyCycleUpdateTimeStamp() {
        return this.dutyCycleUpdateTimeStamp;
    }

    @Override
    public long getFirstConnectTimestamp() {
        return this.firstConnectTimeStamp;
    }

    @Override
    public void setFirstConnectTimestamp(long timestamp) {
        this.firstConnectTimeStamp = timestamp;
    }

    @Override
    public long getLastConnectTimestamp() {
        return this.lastConnectTimeStamp;
    }

    @Override
    public void setLastConnectTimestamp(long timestamp) {
        this.lastConnectTimeStamp = timestamp;
    }

    @Override
    public long getSecurityCounterOffset() {
        return securityCounterOffset;
    }

    @Override
    public void setSecurityCounterOffset(long securityCounterOffset) {
        this.securityCounterOffset = securityCounterOffset;
    }

    public AccessPointUpdateMetaData getAccessPointUpdateMetaData() {
        return this.accessPointUpdateMetaData;
    }

    public AccessPointNetworkKeyExchangeState getNwkExchangeState() {
        return nwkExchangeState;
    }

    public void setNwkExchangeState(AccessPointNetworkKeyExchangeState nwkExchangeState) {
        this.nwkExchangeState = nwkExchangeState;
    }

}
