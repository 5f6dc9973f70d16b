package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

public enum HMIPDeviceFirmwareUpdateState {

    /**
     * Firmware is up to date
     */
    UP_TO_DATE(0x01),

    /**
     * Firmware update available
     */
    NEW_FIRMWARE_AVAILABLE(0x02),

    /**
     * Firmware image is being delivered
     */
    DELIVER_FIRMWARE_IMAGE(0x03),

    /**
     * Device is ready for the update
     */
    READY_FOR_UPDATE(0x04),

    /**
     * Device is currently performing the update
     */
    PERFORMING_UPDATE(0x05),

    /**
     * The update is pending and counts as an outstanding transmission
     */
    DO_UPDATE_PENDING(0x06);

    private final int value;

    HMIPDeviceFirmwareUpdateState(int value) {

        this.value = value;
    }

    public static HMIPDeviceFirmwareUpdateState getByValue(int value) throws InvalidEnumValueException {

        for (HMIPDeviceFirmwareUpdateState updateState : HMIPDeviceFirmwareUpdateState.values()) {

            if (updateState.getValue() == value) {
                return updateState;
            }
        }
        throw new InvalidEnumValueException("Unknown UpdateState");
    }

    public int getValue() {

        return value;
    }
}
