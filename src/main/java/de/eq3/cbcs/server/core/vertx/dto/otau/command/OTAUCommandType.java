/*
 * Names the OTAU commands that OTAUBaseCommandDTO carries under firmwareupdate.command.
 */
package de.eq3.cbcs.server.core.vertx.dto.otau.command;

public enum OTAUCommandType {

    FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES,
    FIRMWARE_UPDATE_COMMAND_START_UPDATE,
    FIRMWARE_UPDATE_COMMAND_CHECK_SINGLE_DEVICE,
    FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES_OF_TYPE,
    UNKNOWN;

    /**
     * Matches the exact, case-sensitive constant name, the same string toJson writes. Null or any
     * other string gives UNKNOWN instead of an exception.
     */
    public static OTAUCommandType getByValue(String value) {
        for (OTAUCommandType commandType : values()) {
            if (commandType.name().equals(value)) {
                return commandType;
            }
        }
        return UNKNOWN;
    }
}
