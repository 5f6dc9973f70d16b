package de.eq3.cbcs.devicemanagement;

/**
 * State of a link: established on the device, or a change still to be sent to it.
 */
public enum LinkState {
    ESTABLISHED,
    TO_BE_ADDED,
    TO_BE_ADDED_AND_CONFIGURED,
    TO_BE_CONFIGURED,
    TO_BE_REMOVED
}
