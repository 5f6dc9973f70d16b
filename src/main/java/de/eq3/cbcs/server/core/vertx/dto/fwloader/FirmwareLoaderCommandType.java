/*
 * Lists the firmware-loader commands and maps their wire strings back to constants.
 */
package de.eq3.cbcs.server.core.vertx.dto.fwloader;

public enum FirmwareLoaderCommandType {
    FIRMWARE_UPDATE_COMMAND_LOAD_ALL,
    FIRMWARE_UPDATE_COMMAND_LOAD_TYPE,
    UNKNOWN;

    /**
     * Compares against name(), which is what toJson writes through the enum's toString. A null or
     * unknown string yields UNKNOWN.
     */
    public static FirmwareLoaderCommandType getByValue(String value) {
        for (FirmwareLoaderCommandType commandType : values()) {
            if (commandType.name().equals(value)) {
                return commandType;
            }
        }
        return UNKNOWN;
    }
}
