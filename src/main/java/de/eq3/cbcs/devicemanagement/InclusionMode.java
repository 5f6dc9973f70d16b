package de.eq3.cbcs.devicemanagement;

/**
 * Inclusion (pairing) mode of an access point.
 */
public enum InclusionMode {
    /** no device is included */
    MODE_OFF,
    /** only devices on the inclusion white list are included */
    MODE_LIST,
    /** every device is included */
    MODE_ALL
}
