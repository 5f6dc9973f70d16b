package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToSignedInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;

import java.util.HashMap;

/**
 * Base of the week-program factories: the part of an entry that says when it fires (week days, fixed
 * time or sunrise/sunset with an offset) and the level and duration parameters of an entry.
 * Entry layout from its first byte on: week days (bit mask, Sunday = bit 0), condition, fixed time in
 * minutes of the day (2 bytes), astro event, astro offset in minutes (signed).
 */
public abstract class AstroCalendarConfigurationParameterFactory {

    /** Duration bases; base and factor share one byte, the base in the upper 3 bits. */
    protected static final String[] TIME_BASE = { "100MS", "1S", "5S", "10S", "1M", "5M", "10M", "1H" };

    private static final String[] CONDITIONS = { "FIXED_TIME", "ASTRO" };
    private static final String[] ASTRO_EVENTS = { "SUNRISE", "SUNSET" };
    private static final byte READ_WRITE = IOOperations.READ | IOOperations.WRITE;

    /**
     * Adds the time part of entry <code>parameterNumber</code> from <code>listIndex</code> on.
     *
     * @return the index of the first byte after it
     */
    protected static int fillBasicAstroParameter(int parameterNumber, int listIndex, int list,
            HashMap<ParameterMapKey, ConfigurationParameter> params, String subtype) throws NoSuchTypeConverterException {
        put(params, subtype, new ConfigurationParameter(getParameterName(parameterNumber, "WP_WEEKDAY"), LogicalType.INTEGER,
            PhysicalType.INTEGER, new IOOperations(READ_WRITE), null, list, listIndex, 0, 0, 7, 0, 0, 127));
        put(params, subtype, new ConfigurationParameter(getParameterName(parameterNumber, "WP_CONDITION"), LogicalType.ENUM,
            PhysicalType.INTEGER, new IOOperations(READ_WRITE), new StringEnumToInteger(CONDITIONS), list, listIndex + 1, 0, 1,
            0, CONDITIONS[0], CONDITIONS[0], CONDITIONS[1]));
        put(params, subtype, new ConfigurationParameter(getParameterName(parameterNumber, "WP_FIXED_TIME"), LogicalType.INTEGER,
            PhysicalType.INTEGER, new IOOperations(READ_WRITE), null, list, listIndex + 2, 0, 2, 0, 0, 0, 1439));
        put(params, subtype, new ConfigurationParameter(getParameterName(parameterNumber, "WP_ASTRO"), LogicalType.ENUM,
            PhysicalType.INTEGER, new IOOperations(READ_WRITE), new StringEnumToInteger(ASTRO_EVENTS), list, listIndex + 4, 0, 1,
            0, ASTRO_EVENTS[0], ASTRO_EVENTS[0], ASTRO_EVENTS[1]));
        put(params, subtype, new ConfigurationParameter(getParameterName(parameterNumber, "WP_ASTRO_OFFSET"), LogicalType.INTEGER,
            PhysicalType.INTEGER, new IOOperations(READ_WRITE), new IntegerToSignedInteger(1.0, 0.0, 8), list, listIndex + 5, 0,
            1, 0, 0, -128, 127));
        return listIndex + 6;
    }

    /**
     * @return the name of a parameter of entry <code>parameterNumber</code>, e.g. "07_WP_LEVEL"
     */
    protected static String getParameterName(int parameterNumber, String baseName) {
        return String.format("%02d_%s", parameterNumber, baseName);
    }

    protected static ConfigurationParameter createLevelParameter(String name, int list, int listIndex)
            throws NoSuchTypeConverterException {
        return new ConfigurationParameter(name, LogicalType.FLOAT, PhysicalType.INTEGER, new IOOperations(READ_WRITE),
            new DoubleToInteger(200.0, 0.0), list, listIndex, 0, 1, 0, 0.0, 0.0, 1.0);
    }

    protected static ConfigurationParameter createTimeBase(String name, int list, int listIndex, int defaultEnumIndex)
            throws NoSuchTypeConverterException {
        return new ConfigurationParameter(name, LogicalType.ENUM, PhysicalType.INTEGER, new IOOperations(READ_WRITE),
            new StringEnumToInteger(TIME_BASE), list, listIndex, 5, 0, 3, TIME_BASE[defaultEnumIndex], TIME_BASE[0],
            TIME_BASE[TIME_BASE.length - 1]);
    }

    protected static ConfigurationParameter createTimeFactor(String name, int list, int listIndex, int defaultValue)
            throws NoSuchTypeConverterException {
        return new ConfigurationParameter(name, LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(READ_WRITE), null,
            list, listIndex, 0, 0, 5, defaultValue, 0, 31);
    }

    private static void put(HashMap<ParameterMapKey, ConfigurationParameter> params, String subtype,
            ConfigurationParameter parameter) {
        params.put(new ParameterMapKey(parameter.getName(), subtype), parameter);
    }
}
