package de.eq3.cbcs.devicemanagement;

/**
 * State of the backup and restore of the network key when an access point is replaced.
 */
public enum AccessPointNetworkKeyExchangeState {
    BACKUP_NEEDED,
    BACKUP_DONE,
    RESTORE_NEEDED
}
