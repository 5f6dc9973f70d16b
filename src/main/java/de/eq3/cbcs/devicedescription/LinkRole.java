package de.eq3.cbcs.devicedescription;

/**
 * Role of a channel in a link; two linked channels must have different roles.
 */
public enum LinkRole {
    SENDER,
    RECEIVER,
    /** the channel takes part in no link */
    NONE
}
