package de.eq3.cbcs.vertx.eventbus.dto.notification;

/**
 * Enum that defines command types for a central device command.
 *
 */
public enum CentralDeviceCommandType {

    UNKNOWN(-1),
    /**
     * 0: DirectExecutionCommand.
     */
    DIRECT_EXECUTION_COMMAND(0),

    /**
     * 1: UnconditionalSwitchCommand with short button press.
     */
    UNCONDITIONAL_SWITCH_COMMAND_SHORT_PRESS(1),

    /**
     * 2: UnconditionalSwitchCommand with long button press.
     */
    UNCONDITIONAL_SWITCH_COMMAND_LONG_PRESS(2),

    /**
     * 3: ConditionalSwitchCommand with short button press.
     */
    CONDITIONAL_SWITCH_COMMAND_SHORT_PRESS(3),

    /**
     * 4: ConditionalSwitchCommand with long button press.
     */
    CONDITIONAL_SWITCH_COMMAND_LONG_PRESS(4),

    /**
     * 5: LevelCommand with short button press.
     */
    LEVEL_COMMAND_SHORT_PRESS(5),

    /**
     * 6: LevelCommand with long button press.
     */
    LEVEL_COMMAND_LONG_PRESS(6);

    private final int value;

    private CentralDeviceCommandType(int value) {
        this.value = value;
    }

    /**
     * Tries to match an integer value to a central link command type.
     *
     * @param value the input integer value
     * @return the matching central link command type. if there is no match, then
     * the
     * default enum unknown is returned.
     */
    public static CentralDeviceCommandType getByValue(int value) {
        for (CentralDeviceCommandType notificationType : CentralDeviceCommandType.values()) {
            if (notificationType.getValue() == value) {
                return notificationType;
            }
        }
        return UNKNOWN;
    }

    /**
     * Gets the associated value of the given enum entry.
     *
     * @return the associated int value.
     */
    public int getValue() {
        return value;
    }
}
