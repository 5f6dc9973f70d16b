package de.eq3.cbcs.server.core.otau.handler;

/**
 * Defines the possible update handler states
 *
 */
public enum HandlerState {
    // Initialisation
    INIT,
    INITIALISING,
    // Sending can be triggered with sendData()
    SEND,
    SENDING,
    SENDING_QUEUED,
    // Continuing an existing update
    CONTINUE,
    CONTINUING,
    // Ending an existing update
    END,
    ENDING,
    // Update is done
    DONE,
    // Update is momentarily not possible
    SUSPENDED,
    // Unknown state
    UNKNOWN

}
