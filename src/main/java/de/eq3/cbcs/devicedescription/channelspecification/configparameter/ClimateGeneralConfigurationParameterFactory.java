/*
 * Adds three temperature configuration parameters for climate channels to a caller's map. All
 * three go through GeneralConfigurationParameterFactory.put, so they share its channel list 1,
 * read/write access and "default" subtype, and each takes a whole byte.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToSignedInteger;

import java.util.HashMap;

/**
 * Configuration parameters of climate channels, in channel list 1; temperatures in steps of 0.5 degrees.
 */
public class ClimateGeneralConfigurationParameterFactory {

    public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList)
            throws NoSuchTypeConverterException {
        // Byte 6, stored as a signed 8-bit value; with factor 2.0, the 0.5-degree steps of the
        // range -3.5 to 3.5 fit in it. The default is 0.0.
        GeneralConfigurationParameterFactory.put(configurationParameterList, "TEMPERATURE_OFFSET", LogicalType.FLOAT,
            new DoubleToSignedInteger(2.0, 0.0, 8), 6, 0, 0, 0.0, -3.5, 3.5);
        // Byte 7, with range 4.5 to 14.5; the default sits at the bottom of that range.
        GeneralConfigurationParameterFactory.put(configurationParameterList, "TEMPERATURE_MINIMUM", LogicalType.FLOAT,
            new DoubleToInteger(2.0, 0.0), 7, 0, 0, 4.5, 4.5, 14.5);
        // Byte 8; its range of 15.0 to 30.5 starts above the minimum's top of 14.5, so no allowed
        // maximum is below an allowed minimum.
        GeneralConfigurationParameterFactory.put(configurationParameterList, "TEMPERATURE_MAXIMUM", LogicalType.FLOAT,
            new DoubleToInteger(2.0, 0.0), 8, 0, 0, 30.5, 15.0, 30.5);
    }
}
