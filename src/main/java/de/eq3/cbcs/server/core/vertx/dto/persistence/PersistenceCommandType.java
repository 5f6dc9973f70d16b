/*
 * Lists the persistence commands, each with the dotted string that identifies it in messages, and
 * maps each command to the DTO class that carries its data. getByValue turns a received string
 * back into a constant, and getCommandDTO then supplies a new DTO of the matching subclass to be
 * filled. Commands that need only the base fields share PersistenceBaseCommandDTO through the
 * default branch.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

public enum PersistenceCommandType {

    PERSISTENCE_COMMAND_ADD_ACESS_POINT("accesspoint.add"),
    PERSISTENCE_COMMAND_SAVE_ACESS_POINT("accesspoint.save"),
    PERSISTENCE_COMMAND_DELETE_ACESS_POINT("accesspoint.delete"),
    PERSISTENCE_COMMAND_LOAD_ACESS_POINTS("load.accesspoints"),
    PERSISTENCE_COMMAND_LOAD_ACESS_POINT_WITH_DEVICES("accesspoint.load.with.devices"),
    PERSISTENCE_COMMAND_ADD_DEVICE("device.add"),
    PERSISTENCE_COMMAND_SAVE_DEVICE("device.save"),
    PERSISTENCE_COMMAND_DELETE_DEVICE("device.delete"),
    PERSISTENCE_COMMAND_LOAD_DEVICES("load.devices"),
    PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION("device.configuration.save"),
    PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION("device.configuration.pending.save"),
    PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION("device.configuration.pending.save.wo"),
    PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION("device.configuration.load"),
    PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION("device.configuration.pending.load"),
    PERSISTENCE_COMMAND_ADD_DEVICE_LINK("device.link.add"),
    PERSISTENCE_COMMAND_REMOVE_DEVICE_LINK("device.link.remove"),
    PERSISTENCE_COMMAND_SAVE_DEVICE_LINK("device.link.save"),
    PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK("device.link.pending.save"),
    PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK_WITHOUT_OPTIMIZATION("device.link.pending.save.wo"),
    PERSISTENCE_COMMAND_LOAD_DEVICE_LINK("device.link.load"),
    PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK("device.link.pending.load"),
    PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA("accesspoint.network.key.exchange.save"),
    PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA("accesspoint.network.key.exchange.load"),
    PERSISTENCE_COMMAND_SAVE_BLACKLIST("blacklist.save"),
    PERSISTENCE_COMMAND_SAVE_OR_UPDATE_RULE_META_DATA("rule.meta.data.save.or.update"),
    PERSISTENCE_COMMAND_DELETE_RULE_META_DATA("rule.meta.data.delete"),
    /**
     * UNKNOWN's value is the empty string. It is therefore both the fallback of getByValue and the
     * constant returned when the received string is empty.
     */
    UNKNOWN("");

    /**
     * The command's wire string. It differs from name(), so lookups must go through getByValue
     * rather than valueOf.
     */
    private final String value;

    PersistenceCommandType(String value) {
        this.value = value;
    }

    /**
     * Compares value, not name: getByValue("device.save") returns PERSISTENCE_COMMAND_SAVE_DEVICE.
     * Passing a constant name such as "PERSISTENCE_COMMAND_SAVE_DEVICE", or null, yields UNKNOWN.
     */
    public static PersistenceCommandType getByValue(String value) {
        for (PersistenceCommandType commandType : values()) {
            if (commandType.getValue().equals(value)) {
                return commandType;
            }
        }
        return UNKNOWN;
    }

    public String getValue() {
        return value;
    }

    /**
     * Each call builds a new instance with the no-argument constructor, and nothing here copies
     * the command type or any data into it. The caller therefore has to fill it. A new constant
     * that needs extra fields needs its own case here; otherwise it falls to
     * PersistenceBaseCommandDTO.
     */
    public IPersistenceCommandDTO getCommandDTO() {
        switch (this) {

            case PERSISTENCE_COMMAND_ADD_ACESS_POINT:
            case PERSISTENCE_COMMAND_SAVE_ACESS_POINT:
            case PERSISTENCE_COMMAND_DELETE_ACESS_POINT:
            // Loading network key data and both rule meta data commands use the access point DTO,
            // while saving network key data has its own DTO further down.
            case PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA:
            case PERSISTENCE_COMMAND_LOAD_ACESS_POINT_WITH_DEVICES:
            case PERSISTENCE_COMMAND_SAVE_OR_UPDATE_RULE_META_DATA:
            case PERSISTENCE_COMMAND_DELETE_RULE_META_DATA: {
                return new PersistenceAccessPointCommandDTO();
            }

            case PERSISTENCE_COMMAND_ADD_DEVICE:
            case PERSISTENCE_COMMAND_SAVE_DEVICE:
            case PERSISTENCE_COMMAND_DELETE_DEVICE: {
                return new PersistenceDeviceCommandDTO();
            }

            // Configuration loads need only the device and channel, while configuration saves use
            // the values variant. Link add, remove and loads likewise use
            // PersistenceDeviceLinkCommandDTO, while link saves use
            // PersistenceDeviceLinkValuesCommandDTO.
            case PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION:
            case PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION: {
                return new PersistenceDeviceChannelCommandDTO();
            }
            case PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION:
            case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION:
            case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION: {
                return new PersistenceDeviceChannelValuesCommandDTO();
            }
            case PERSISTENCE_COMMAND_ADD_DEVICE_LINK:
            case PERSISTENCE_COMMAND_REMOVE_DEVICE_LINK:
            case PERSISTENCE_COMMAND_LOAD_DEVICE_LINK:
            case PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK: {
                return new PersistenceDeviceLinkCommandDTO();
            }
            case PERSISTENCE_COMMAND_SAVE_DEVICE_LINK:
            case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK:
            case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK_WITHOUT_OPTIMIZATION: {
                return new PersistenceDeviceLinkValuesCommandDTO();
            }
            case PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA: {
                return new PersistenceAccessPointNetworkKeyExchangeCommandDTO();
            }
            // Reached by PERSISTENCE_COMMAND_LOAD_ACESS_POINTS, PERSISTENCE_COMMAND_LOAD_DEVICES,
            // PERSISTENCE_COMMAND_SAVE_BLACKLIST and UNKNOWN.
            default: {
                return new PersistenceBaseCommandDTO();
            }
        }
    }
}
