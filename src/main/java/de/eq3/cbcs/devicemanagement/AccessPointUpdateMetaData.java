package de.eq3.cbcs.devicemanagement;

/**
 * Firmware update bookkeeping of an access point.
 */
public class AccessPointUpdateMetaData {
}
