/*
 * Holds the in-memory state of one radio device: its identity, description and channels, counters
 * for outgoing telegrams and security, inclusion and listener modes, firmware update progress and
 * flags for pending configuration. Getters marked with @Property name the values stored for the
 * devices collection, each with an order. Embedded ones also name a method to read on the returned
 * object. Channels are built one per channel description and re-matched by index when the device
 * type changes. The pending flags and update state feed isAnyTransmissionPending, and
 * updateLinkConfigPending recomputes one of those flags from the channels' link partners.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.persistence.Entity;
import de.eq3.cbcs.devicemanagement.persistence.Properties;
import de.eq3.cbcs.devicemanagement.persistence.Property;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

import java.util.ArrayList;

@Entity(collection = "devices")
public class HMIPDevice implements IDevice {

    /**
     * Sentinel meaning no cyclic info telegram has been recorded.
     * isLastCyclicInfoTelegramTimestampSet compares against it, so storing -1 through the setter
     * marks the timestamp unset again.
     */
    private static final long DEFAULT_LAST_CYCLIC_INFO_MESSAGE_TIMESTAMP = -1;

    private String address;

    private HMIPDeviceDescription deviceDescription;
    private int firmwareVersion;

    private int availableFirmwareVersion;
    private int deliveringFirmwareVersion;
    private HMIPDeviceFirmwareUpdateState updateState;

    private byte updateID;
    private int otauErrorCount;

    /**
     * Listener mode given at construction and never replaced. It is the fallback whenever
     * listenerMode is null, and it is the value persisted under the name listenerMode.
     */
    private final ListenerMode rxModes;

    /**
     * Current listener mode. It starts equal to rxModes and may be replaced or cleared through
     * setListenerMode.
     */
    private ListenerMode listenerMode;

    private int securityCounter;
    private byte telegramCounter;
    private final String sgtin;
    private InclusionState inclusionState;
    private IAccessPoint accessPoint = null;
    private DeviceType devicetype;
    private boolean configPending;
    private boolean firmwareUpdatePending;
    private boolean linkConfigPending;
    /**
     * Channels in the same order as the description's channel list, so a channel's list index is
     * its position there. getChannel and updateDeviceTypeAndDescription rely on that match.
     */
    private ArrayList<HMIPChannel> channelList;
    private long lastCyclicInfoMessageTimestamp = DEFAULT_LAST_CYCLIC_INFO_MESSAGE_TIMESTAMP;
    private long cyclicTimeoutInterval;
    private long firstInclusionTimeStamp;
    private InclusionMetadata inclusionMetaData;
    private final DeviceUpdateMetaData deviceUpdateMetaData;

    public HMIPDevice(String sgtin, HMIPDeviceDescription deviceDescription, String address, int firmwareVersion,
            int securityCounter, byte telegramCounter, ListenerMode rxModes, DeviceType deviceType) {
        this.sgtin = sgtin;

        this.firmwareVersion = firmwareVersion;

        updateState = HMIPDeviceFirmwareUpdateState.UP_TO_DATE;

        this.securityCounter = securityCounter;
        this.telegramCounter = telegramCounter;

        inclusionState = InclusionState.UNKNOWN;

        this.address = address;
        this.deviceDescription = deviceDescription;

        deviceUpdateMetaData = new DeviceUpdateMetaData();

        // One channel per description entry, in order. A null deviceDescription fails here with a
        // NullPointerException.
        channelList = new ArrayList<HMIPChannel>(deviceDescription.getChannelDescriptionList().size());
        for (ChannelDescription cd : deviceDescription.getChannelDescriptionList()) {
            HMIPChannel channel = new HMIPChannel(cd);
            channelList.add(channel);
        }

        this.rxModes = rxModes;
        this.listenerMode = this.rxModes;
        this.devicetype = deviceType;

        updateState = HMIPDeviceFirmwareUpdateState.UP_TO_DATE;
        updateID = 0;
        availableFirmwareVersion = 0;

        // Uses the construction time in milliseconds as the first inclusion time.
        // setFirstInclusionTimestamp can overwrite it later.
        firstInclusionTimeStamp = System.currentTimeMillis();
    }

    @Override
    public String toString() {

        return "@HomeMaticIPDevice " + sgtin + " : " + address + " | firmwareVersion " + firmwareVersion
                + " | securityCounter " + securityCounter + " | telegramCounter " + telegramCounter;
    }

    @Override
    public byte getTelegramCounter() {
        // the counter is incremented before it is handed out
        telegramCounter++;
        // Being a byte, the counter wraps from 127 to -128 and keeps cycling through all 256 byte
        // values.
        return telegramCounter;
    }

    public void setTelegramCounter(byte telegramCounter) {
        this.telegramCounter = telegramCounter;
    }

    @Override
    @Property(order = 1, name = "deviceId", type = "String")
    public String getID() {
        return sgtin;
    }

    @Override
    @Property(order = 3, name = "accessPointId", type = "String", embedded = true, subproperty = "getID")
    public IAccessPoint getAccessPoint() {
        return accessPoint;
    }

    @Override
    public void setAccessPoint(IAccessPoint adapter) {
        accessPoint = adapter;
    }

    @Override
    public ArrayList<IChannel> getChannelList() {

        // Returns a fresh list, so adding or removing entries does not change the device's
        // channels. The channel objects in it are the device's own ones.
        ArrayList<IChannel> channels = new ArrayList<IChannel>();
        channels.addAll(channelList);
        return channels;
    }

    @Override
    public IChannel getChannel(int channelIndex) {

        // Indexes at or beyond the channel count give null. A negative index is not checked, so
        // ArrayList.get throws IndexOutOfBoundsException for it.
        if (channelIndex < channelList.size()) {
            return channelList.get(channelIndex);
        }

        return null;
    }

    @Override
    @Property(order = 9, name = "inclusionState", type = "int", embedded = true, subproperty = "getValue")
    public InclusionState getInclusionState() {
        return inclusionState;
    }

    @Override
    public void setInclusionState(InclusionState inclusionState) {
        this.inclusionState = inclusionState;
    }

    @Override
    @Property(order = 2, name = "deviceAddress", type = "String")
    public String getAddress() {
        return address;
    }

    @Override
    @Property(order = 4, name = "listenerMode", type = "byte", embedded = true, subproperty = "getValue")
    public ListenerMode getInclusionListenerMode() {
        // Returns the mode from construction, not one set later through setListenerMode. This is
        // the value stored under listenerMode.
        return rxModes;
    }

    @Override
    public ListenerMode getListenerMode() {

        // listenerMode is null only after setListenerMode(null) or when rxModes was null at
        // construction. In that case the inclusion mode is used.
        if (listenerMode == null) {
            return rxModes;
        }
        return listenerMode;
    }

    @Override
    public void setListenerMode(ListenerMode listenerMode) {
        this.listenerMode = listenerMode;
    }

    @Override
    public HMIPDeviceDescription getDeviceDescription() {

        return deviceDescription;
    }

    @Override
    @Properties({
            // The device type yields two stored values, its id and its manufacturer code, at
            // orders 5 and 6.
            @Property(order = 5, name = "deviceType", type = "int", embedded = true, subproperty = "getId"),
            @Property(order = 6, name = "deviceManufacturer", type = "int", embedded = true, subproperty = "getManufacturerCode") })
    public DeviceType getDeviceType() {

        return devicetype;
    }

    @Override
    @Property(order = 7, name = "firmwareVersion", type = "int")
    public int getFirmwareVersion() {

        return firmwareVersion;
    }

    @Override
    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    @Override
    @Property(order = 13, name = "availableFirmware", type = "int")
    public int getAvailableFirmwareVersion() {

        return availableFirmwareVersion;
    }

    public void setAvailableFirmwareVersion(int availableFirmwareVersion) {
        this.availableFirmwareVersion = availableFirmwareVersion;
    }

    @Override
    @Property(order = 12, name = "updateState", type = "int", embedded = true, subproperty = "getValue")
    public HMIPDeviceFirmwareUpdateState getUpdateState() {

        return updateState;
    }

    public void setUpdateState(HMIPDeviceFirmwareUpdateState updateState) {

        this.updateState = updateState;
    }

    @Property(order = 15, name = "updateID", type = "byte")
    public byte getUpdateID() {

        return updateID;
    }

    public void setUpdateID(byte updateID) {

        this.updateID = updateID;
    }

    @Property(order = 16, name = "deliveringFirmwareVersion", type = "int")
    public int getDeliveringFirmwareVersion() {

        return deliveringFirmwareVersion;
    }

    public void setDeliveringFirmwareVersion(int deliveringFirmwareVersion) {

        this.deliveringFirmwareVersion = deliveringFirmwareVersion;
    }

    @Property(order = 17, name = "otauErrorCount", type = "int")
    public int getOtauErrorCount() {

        return otauErrorCount;
    }

    public void setOtauErrorCount(int otauErrorCount) {

        this.otauErrorCount = otauErrorCount;
    }

    /**
     * Adds one to the persisted otauErrorCount. setOtauErrorCount can set it back to any value.
     */
    public void incrementOtauErrorCount() {

        otauErrorCount++;
    }

    @Override
    @Property(order = 8, name = "securityCounter", type = "int")
    public int getSecurityCounter() {
        return securityCounter;
    }

    @Override
    public void setSecurityCounter(int securityCounter) {
        this.securityCounter = securityCounter;
    }

    @Override
    @Property(order = 10, name = "configPending", type = "boolean")
    public boolean isDeviceConfigPending() {
        return configPending;
    }

    @Override
    public void setDeviceConfigPending(boolean configPending) {
        this.configPending = configPending;
    }

    @Override
    public boolean isFirmwareUpdatePending() {
        return firmwareUpdatePending;
    }

    @Override
    public void setFirmwareUpdatePending(boolean firmwareUpdatePending) {
        this.firmwareUpdatePending = firmwareUpdatePending;
    }

    @Override
    public boolean isAnyTransmissionPending() {

        // Any one of five conditions counts: pending exclusion, pending device configuration,
        // pending link configuration, an update state of DO_UPDATE_PENDING, or the firmware update
        // flag.
        if (inclusionState == InclusionState.TO_BE_EXCLUDED) {
            return true;
        }

        if (configPending) {
            return true;
        }

        if (linkConfigPending) {
            return true;
        }

        if (updateState == HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING) {
            return true;
        }

        if (firmwareUpdatePending) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isReachable() {
        // Uses the same fallback as getListenerMode. The device counts as reachable unless the
        // effective mode reports a non-permanent listener. A null rxModes with no listenerMode
        // throws NullPointerException.
        if (listenerMode != null) {
            return !listenerMode.isNonPermanentListener();
        } else {
            return !rxModes.isNonPermanentListener();
        }
    }

    @Override
    @Property(order = 11, name = "linkConfigPending", type = "boolean")
    public boolean isLinkConfigPending() {
        return linkConfigPending;
    }

    public void setLinkConfigPending(boolean linkConfigPending) {
        this.linkConfigPending = linkConfigPending;
    }

    @Override
    public void updateLinkConfigPending() {

        // Stops at the first link partner on any channel whose state is one of the four TO_BE
        // states, and sets the flag. The flag is cleared only when every partner is in another
        // state, and also when there are no partners at all.
        for (IChannel channel : channelList) {
            for (LinkPartner linkPartner : channel.getLinkPartners()) {
                switch (linkPartner.getState()) {
                    case TO_BE_ADDED:
                    case TO_BE_ADDED_AND_CONFIGURED:
                    case TO_BE_CONFIGURED:
                    case TO_BE_REMOVED:
                        linkConfigPending = true;
                        return;
                    default:
                }
            }
        }

        linkConfigPending = false;
    }

    /**
     * Switches to a new type and its description while keeping the existing channel objects. For
     * example, five channels and a new description of three drop the last two and re-describe the
     * first three. Three channels and five descriptions re-describe the three and append two new
     * ones.
     */
    public void updateDeviceTypeAndDescription(DeviceType deviceType) {
        this.devicetype = deviceType;
        // The cast throws ClassCastException when the type supplies another kind of description.
        this.deviceDescription = (HMIPDeviceDescription) devicetype.getDeviceDescription();
        // Trims the list to at most the new channel count. When the list is already shorter, the
        // sublist is empty and nothing is cleared.
        channelList.subList(Math.min(channelList.size(), deviceDescription.getChannelDescriptionList().size()), channelList.size()).clear();
        for (int i = 0; i < channelList.size(); i++) {
            HMIPChannel channel = channelList.get(i);
            channel.setChannelDescription(deviceDescription.getChannelDescriptionList().get(i));
        }
        // Appends channels for the description entries beyond the kept ones, so a list index still
        // matches a description position.
        if (deviceDescription.getChannelDescriptionList().size() > channelList.size()) {
            for (int i = channelList.size(); i < deviceDescription.getChannelDescriptionList().size(); i++) {
                ChannelDescription cd = deviceDescription.getChannelDescriptionList().get(i);
                HMIPChannel channel = new HMIPChannel(cd);
                channelList.add(channel);
            }
        }
    }

    @Override
    public long getCyclicTimeoutInterval() {
        return cyclicTimeoutInterval;
    }

    @Override
    public void setCyclicTimeoutInterval(long cyclicTimeoutInterval) {
        this.cyclicTimeoutInterval = cyclicTimeoutInterval;
    }

    @Override
    public long getLastCyclicInfoTelegramTimestamp() {
        return lastCyclicInfoMessageTimestamp;
    }

    /**
     * True once any timestamp other than -1 has been stored.
     */
    public boolean isLastCyclicInfoTelegramTimestampSet() {
        return lastCyclicInfoMessageTimestamp != DEFAULT_LAST_CYCLIC_INFO_MESSAGE_TIMESTAMP;
    }

    @Override
    public void setLastCyclicInfoTelegramTimestamp(long timestamp) {
        this.lastCyclicInfoMessageTimestamp = timestamp;
    }

    @Override
    @Property(order = 14, name = "firstInclusionTimeStamp", type = "long")
    public long getFirstInclusionTimestamp() {
        return firstInclusionTimeStamp;
    }

    @Override
    public void setFirstInclusionTimestamp(long timestamp) {
        this.firstInclusionTimeStamp = timestamp;
    }

    public InclusionMetadata getInclusionMetaData() {
        return inclusionMetaData;
    }

    public void setInclusionMetaData(InclusionMetadata inclusionMetaData) {
        this.inclusionMetaData = inclusionMetaData;
    }

    public DeviceUpdateMetaData getDeviceUpdateMetaData() {
        return deviceUpdateMetaData;
    }

}
