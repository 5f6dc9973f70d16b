package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

/**
 * @brief enum for known JUMP_TARGETs for POWERUP
 */
public enum PowerUpJumpTarget {

    /** The off. */
    OFF(0),

    /** The on delay. */
    ON_DELAY(1),

    /** The on. */
    ON(2),

    /** The off delay. */
    OFF_DELAY(3);

    /** The value. */
    private final int value;

    /**
     * Instantiates a new power up jump target.
     *
     * @param value
     *            the value
     */
    private PowerUpJumpTarget(final int value) {
        this.value = value;
    }

    /**
     * Gets the switch names.
     *
     * @return the switch names
     */
    public static String[] getSwitchNames() {
        final String[] names = new String[4];
        names[0] = OFF.name();
        names[1] = ON_DELAY.name();
        names[2] = ON.name();
        names[3] = OFF_DELAY.name();
        return names;
    }

    /**
     * Gets the switch values.
     *
     * @return the switch values
     */
    public static int[] getSwitchValues() {
        final int[] values = new int[4];
        values[0] = OFF.value;
        values[1] = ON_DELAY.value;
        values[2] = ON.value;
        values[3] = OFF_DELAY.value;
        return values;
    }

    /**
     * Gets the dimmer names.
     *
     * @return the dimmer names
     */
    public static String[] getDimmerNames() {
        return getSwitchNames();
    }

    /**
     * Gets the dimmer values.
     *
     * @return the dimmer values
     */
    public static int[] getDimmerValues() {
        return getSwitchValues();
    }

    /**
     * Gets the blind names.
     *
     * @return the blind names
     */
    public static String[] getBlindNames() {
        return getSwitchNames();
    }

    /**
     * Gets the blind values.
     *
     * @return the blind values
     */
    public static int[] getBlindValues() {
        return getSwitchValues();
    }

}
