package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

/**
 * TRX adapter subsystem of a module running the EMC test firmware.
 */
public class EmcTrxAdapter extends TRXAdapter {
}
