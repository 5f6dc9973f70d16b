/*
 * Builds the channel-list-1 configuration parameters for switch, sensor and input channels and
 * adds them to a caller's map, keyed by name and subtype "default". The package-visible put is
 * also used by the climate factory. Each parameter has a byte index in list 1; some share one byte
 * as bit fields.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;

import java.util.HashMap;

/**
 * Configuration parameters of switch, sensor and input channels, all in channel list 1.
 */
public class GeneralConfigurationParameterFactory {

    /**
     * The list number that every parameter created through put is stored in.
     */
    static final int CHANNEL_LIST_NUMBER = 1;
    /**
     * READ (1) | WRITE (2) = 3.
     */
    static final byte READ_WRITE = IOOperations.READ | IOOperations.WRITE;

    private static final String[] EVENT_DELAY_UNITS = { "S", "M", "H", "D" };

    public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList)
            throws NoSuchTypeConverterException {
        // delay before a changed value is reported: 6 bit value, 2 bit unit
        put(configurationParameterList, "EVENT_DELAY_VALUE", LogicalType.INTEGER, null, 1, 0, 6, 0, 0, 63);
        // Bits 6 and 7 of byte 1, the two bits left after EVENT_DELAY_VALUE takes bits 0 to 5;
        // four units fit exactly in those two bits.
        put(configurationParameterList, "EVENT_DELAY_UNIT", LogicalType.ENUM, new StringEnumToInteger(EVENT_DELAY_UNITS), 1,
            6, 2, "S", "S", "D");
        // number of measurements averaged before a value is reported
        put(configurationParameterList, "AVERAGING", LogicalType.INTEGER, null, 2, 0, 0, 0, 0, 255);
        // Both the names and the raw values come from PowerUpJumpTarget and go to the converter
        // together, so changing either array changes what gets stored.
        String[] jumpTargets = PowerUpJumpTarget.getSwitchNames();
        put(configurationParameterList, "POWERUP_JUMPTARGET", LogicalType.ENUM,
            new StringEnumToInteger(jumpTargets, PowerUpJumpTarget.getSwitchValues()), 3, 0, 0, jumpTargets[0], jumpTargets[0],
            jumpTargets[jumpTargets.length - 1]);
        // The first name is both default and minimum and the last is the maximum, so reordering
        // MiobDinConfig shifts all three.
        String[] dinConfigs = MiobDinConfig.getNames();
        put(configurationParameterList, "MIOB_DIN_CONFIG", LogicalType.ENUM, new StringEnumToInteger(dinConfigs), 4, 0, 0,
            dinConfigs[0], dinConfigs[0], dinConfigs[dinConfigs.length - 1]);
        // AVERAGE_VALUE, being first, becomes default and minimum, and MAX_VALUE becomes the
        // maximum.
        String[] filters = FilterSelect.getNames();
        put(configurationParameterList, "FILTER_SELECT", LogicalType.ENUM, new StringEnumToInteger(filters), 5, 0, 0,
            filters[0], filters[0], filters[filters.length - 1]);
    }

    /**
     * Puts a read/write parameter of channel list 1, subtype "default"; lengthBits 0 means one whole byte.
     */
    static void put(HashMap<ParameterMapKey, ConfigurationParameter> list, String name, LogicalType logicalType,
            ITypeConverter converter, int indexByte, int indexBit, int lengthBits, Object defaultValue, Object min,
            Object max) throws NoSuchTypeConverterException {
        // A lengthBits of 0 gives a byte length of 1 and no bit length; any other value gives byte
        // length 0 and that bit count. For example, EVENT_DELAY_VALUE gets 0 bytes and 6 bits at
        // bit 0. A later put with the same name replaces the earlier entry.
        list.put(new ParameterMapKey(name, "default"), new ConfigurationParameter(name, logicalType, PhysicalType.INTEGER,
            new IOOperations(READ_WRITE), converter, CHANNEL_LIST_NUMBER, indexByte, indexBit, lengthBits == 0 ? 1 : 0,
            lengthBits, defaultValue, min, max));
    }
}
