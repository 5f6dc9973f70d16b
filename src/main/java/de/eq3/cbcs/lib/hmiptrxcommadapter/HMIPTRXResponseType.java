package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * The outcome of a command sent to the radio module.
 */
public enum HMIPTRXResponseType {
	ACK, ERROR, WRONG_INPUT, BUSY, UNKNOWN_RESPONSE, TIMEOUT, NO_REPLY, ROUTED, DUTY_CYCLE, ABORT, TRX_BUSY, CCA_FAILED
}
