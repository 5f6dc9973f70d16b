/*
 * Declares the device view used by access points, transactions and link handling. It covers
 * identity, address and access point, channels, inclusion and listener modes, counters, firmware
 * and update state, pending flags and cyclic-info timing.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.IDeviceDescription;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

import java.util.ArrayList;

public interface IDevice {

    String getID();

    IAccessPoint getAccessPoint();

    void setAccessPoint(IAccessPoint adapter);

    InclusionState getInclusionState();

    void setInclusionState(InclusionState inclusionState);

    String getAddress();

    ArrayList<IChannel> getChannelList();

    IChannel getChannel(int channelIndex);

    DeviceType getDeviceType();

    ListenerMode getListenerMode();

    void setListenerMode(ListenerMode mode);

    ListenerMode getInclusionListenerMode();

    /**
     * Despite the getter name, HMIPDevice advances the counter on each call, so calling it only to
     * read a value also consumes one.
     */
    byte getTelegramCounter();

    IDeviceDescription getDeviceDescription();

    int getFirmwareVersion();

    void setFirmwareVersion(int firmwareVersion);

    int getAvailableFirmwareVersion();

    HMIPDeviceFirmwareUpdateState getUpdateState();

    boolean isDeviceConfigPending();

    void setDeviceConfigPending(boolean configPending);

    boolean isLinkConfigPending();

    /**
     * Recomputes the flag read by isLinkConfigPending from the channels' link partners instead of
     * taking a value.
     */
    void updateLinkConfigPending();

    boolean isFirmwareUpdatePending();

    void setFirmwareUpdatePending(boolean firmwareUpdatePending);

    boolean isAnyTransmissionPending();

    boolean isReachable();

    long getCyclicTimeoutInterval();

    void setCyclicTimeoutInterval(long cyclicTimeoutInterval);

    long getLastCyclicInfoTelegramTimestamp();

    void setLastCyclicInfoTelegramTimestamp(long timestamp);

    long getFirstInclusionTimestamp();

    void setFirstInclusionTimestamp(long timestamp);

    int getSecurityCounter();

    void setSecurityCounter(int securityCounter);

}
