package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;

import java.util.HashMap;

/**
 * Parameters of a link as its receiving channel keeps them, one list per link partner: the state a
 * switch goes to on a short and on a long key press.
 */
public class LinkConfigurationParameterFactory {

    public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList)
            throws NoSuchTypeConverterException {
        String[] targets = PowerUpJumpTarget.getSwitchNames();
        int[] values = PowerUpJumpTarget.getSwitchValues();
        GeneralConfigurationParameterFactory.put(configurationParameterList, "SHORT_JUMP_TARGET", LogicalType.ENUM,
            new StringEnumToInteger(targets, values), 1, 0, 0, PowerUpJumpTarget.ON.name(), targets[0], targets[targets.length - 1]);
        GeneralConfigurationParameterFactory.put(configurationParameterList, "LONG_JUMP_TARGET", LogicalType.ENUM,
            new StringEnumToInteger(targets, values), 2, 0, 0, PowerUpJumpTarget.OFF.name(), targets[0], targets[targets.length - 1]);
    }
}
