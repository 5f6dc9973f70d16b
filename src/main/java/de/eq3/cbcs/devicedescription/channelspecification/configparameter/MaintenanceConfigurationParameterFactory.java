package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToSignedInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToSignedInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;

import java.util.HashMap;

/**
 * A factory for creating maintenance configuration parameters.
 */
public class MaintenanceConfigurationParameterFactory {

	/**
	 * Fill Parameter list.
	 *
	 * @param configurationParameterList
	 *            the configuration parameter list
	 * @throws NoSuchTypeConverterException
	 *             the no such type converter exception
	 */
	public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList)
			throws NoSuchTypeConverterException {

		configurationParameterList.put(new ParameterMapKey("BURST_RX", "default"), createBoolean("BURST_RX", 1, 1, false));
		configurationParameterList.put(new ParameterMapKey("BURST_RX", "burst"), createBoolean("BURST_RX", 1, 1, true));

		configurationParameterList.put(new ParameterMapKey("PERMANENT_FULL_RX", "default"), createBoolean("PERMANENT_FULL_RX", 2, 1, false));

		configurationParameterList.put(new ParameterMapKey("LOW_BAT_LIMIT", "default"), createLowBatLimit(2.2));
		configurationParameterList.put(new ParameterMapKey("LOW_BAT_LIMIT", "oneAAA"), createLowBatLimit(1.1));
		configurationParameterList.put(new ParameterMapKey("LOW_BAT_LIMIT", "spi"), createLowBatLimit(2.4));
		configurationParameterList.put(new ParameterMapKey("LOW_BAT_LIMIT", "swo"), createLowBatLimit(3.2));
		configurationParameterList.put(new ParameterMapKey("LOW_BAT_LIMIT", "off"), createLowBatLimit(0.0));

		configurationParameterList.put(new ParameterMapKey("DISABLE_MSG_TO_AC", "default"), createDisableMsgToAC());

		configurationParameterList.put(new ParameterMapKey("DAYLIGHT_SAVINGS_TIME", "default"), createDaylightSavingTime());

		configurationParameterList.put(new ParameterMapKey("ENABLE_ROUTING", "default"), createEnableRouting());

		configurationParameterList.put(new ParameterMapKey("LOCAL_RESET_DISABLED", "default"), createLocalResetDisabled());

		configurationParameterList.put(new ParameterMapKey("DUTYCYCLE_LIMIT", "default"), createDutyCycleLimit());

		configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG", "default"), create8bitInteger("CYCLIC_INFO_MSG", 8, 1));
		configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG", "rc"), create8bitInteger("CYCLIC_INFO_MSG", 8, 0));

		configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG_DIS", "default"), create8bitInteger("CYCLIC_INFO_MSG_DIS", 9, 1));
		configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG_DIS", "cts-rc"), create8bitInteger("CYCLIC_INFO_MSG_DIS", 9, 0));
		configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG_DIS", "cts-opt"),
				create8bitInteger("CYCLIC_INFO_MSG_DIS", 9, 20));
		configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG_DIS", "sd"), create8bitInteger("CYCLIC_INFO_MSG_DIS", 9, 21));
		configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG_DIS", "spdr"), create8bitInteger("CYCLIC_INFO_MSG_DIS", 9, 30));

		configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG_DIS_UNCHANGED", "default"),
				create8bitInteger("CYCLIC_INFO_MSG_DIS_UNCHANGED", 10, 0));
		configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG_DIS_UNCHANGED", "sm"),
				create8bitInteger("CYCLIC_INFO_MSG_DIS_UNCHANGED", 10, 20));
		configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG_DIS_UNCHANGED", "wth"),
				create8bitInteger("CYCLIC_INFO_MSG_DIS_UNCHANGED", 10, 20));
		configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG_DIS_UNCHANGED", "sd"),
				create8bitInteger("CYCLIC_INFO_MSG_DIS_UNCHANGED", 10, 21));

		configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG_OVERDUE_THRESHOLD", "default"), createCyclicInfoMsgOverdueThreshold());

		configurationParameterList.put(new ParameterMapKey("ARR_TIMEOUT", "default"), create8bitInteger("ARR_TIMEOUT", 11, 10));

		configurationParameterList.put(new ParameterMapKey("CHILDLOCK", "default"), createBoolean("CHILDLOCK", 12, 1, false));

		configurationParameterList.put(new ParameterMapKey("GLOBAL_BUTTON_LOCK", "default"), createBoolean("GLOBAL_BUTTON_LOCK", 13, 1, false));

		configurationParameterList.put(new ParameterMapKey("UTC_OFFSET", "default"), createUTCOffset());
		configurationParameterList.put(new ParameterMapKey("UTC_DST_OFFSET", "default"), createUTCDSTOffset());

		configurationParameterList.put(new ParameterMapKey("DST_END_MONTH", "default"), createDSTEndMonth());
		configurationParameterList.put(new ParameterMapKey("DST_START_MONTH", "default"), createDSTStartMonth());
		String[] weeksOfMonth = { "RESERVED", "1.WEEK", "2.WEEK", "3.WEEK", "4.WEEK", "LAST" };
		configurationParameterList.put(new ParameterMapKey("DST_END_WEEK_OF_MONTH", "default"), createDSTEndWeekOfMonth(weeksOfMonth));
		configurationParameterList.put(new ParameterMapKey("DST_START_WEEK_OF_MONTH", "default"), createDSTStartWeekOfMonth(weeksOfMonth));
		String[] weekdays = { "SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY" };
		configurationParameterList.put(new ParameterMapKey("DST_END_DAY_OF_WEEK", "default"), createDSTEndDayOfWeek(weekdays));
		configurationParameterList.put(new ParameterMapKey("DST_START_DAY_OF_WEEK", "default"), createDSTStartDayOfWeek(weekdays));

		configurationParameterList.put(new ParameterMapKey("DST_END_TIME", "default"), createDSTEndTimeOfDay());
		configurationParameterList.put(new ParameterMapKey("DST_START_TIME", "default"), createDSTStartTimeOfDay());

		configurationParameterList.put(new ParameterMapKey("ROUTER_MODULE_ENABLED", "default"), createRouterModeEnabled());

		configurationParameterList.put(new ParameterMapKey("BACKLIGHT_ON_TIME", "default"), create8bitInteger("BACKLIGHT_ON_TIME", 23, 10));

		configurationParameterList.put(new ParameterMapKey("LONGITUDE", "default"), createGeolocation("LONGITUDE", 24, 7.46, 180d));
		configurationParameterList.put(new ParameterMapKey("LATITUDE", "default"), createGeolocation("LATITUDE", 26, 53.25, 90d));

		configurationParameterList.put(new ParameterMapKey("OVERTEMP_LEVEL", "list0"), createOvertempLevel());

	}

	/**
	 * Creates a new maintenance configuration parameter.
	 *
	 * @param defaultValue
	 *            the default value
	 * @return the configuration parameter
	 * @throws NoSuchTypeConverterException
	 *             the no such type converter exception
	 */
	private static ConfigurationParameter createLowBatLimit(double defaultValue) throws NoSuchTypeConverterException {

		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter("LOW_BAT_LIMIT", LogicalType.FLOAT, PhysicalType.INTEGER, new IOOperations(ops),
				new DoubleToInteger(10.0, 0.0), 0, 5, 0, 1, 0, defaultValue, 0.0, 25.2);
	}

	/**
	 * Creates a new maintenance configuration parameter.
	 *
	 * @param name
	 *            the name
	 * @param listNumber
	 *            the list number
	 * @param defaultValue
	 *            the default value
	 * @return the configuration parameter
	 * @throws NoSuchTypeConverterException
	 *             the no such type converter exception
	 */
	private static ConfigurationParameter create8bitInteger(String name, int listNumber, int defaultValue)
			throws NoSuchTypeConverterException {

		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter(name, LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(ops),
				null, 0, listNumber, 0, 1, 0, defaultValue, 0, 255);
	}

	/**
	 * Creates a new maintenance configuration parameter.
	 *
	 * @param name
	 *            the name
	 * @param listNumber
	 *            the list number
	 * @param bitindex
	 *            the bitindex
	 * @param defaultValue
	 *            the default value
	 * @return the configuration parameter
	 * @throws NoSuchTypeConverterException
	 *             the no such type converter exception
	 */
	private static ConfigurationParameter createBoolean(String name, int listNumber, int bitindex, Boolean defaultValue) throws NoSuchTypeConverterException {

		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter(name, LogicalType.BOOLEAN, PhysicalType.INTEGER, new IOOperations(ops),
				null, 0, listNumber, 0, bitindex, 0, defaultValue, false, true);
	}

	/**
	 * Creates a new maintenance configuration parameter.
	 *
	 * @return the configuration parameter
	 * @throws NoSuchTypeConverterException
	 *             the no such type converter exception
	 */
	private static ConfigurationParameter createDisableMsgToAC() throws NoSuchTypeConverterException {

		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter("DISABLE_MSG_TO_AC", LogicalType.BOOLEAN, PhysicalType.INTEGER, new IOOperations(ops),
				null, 0, 6, 3, 0, 1, false, false, true);
	}

	/**
	 * Creates a new maintenance configuration parameter.
	 *
	 * @return the configuration parameter
	 * @throws NoSuchTypeConverterException
	 *             the no such type converter exception
	 */
	private static ConfigurationParameter createDaylightSavingTime() throws NoSuchTypeConverterException {

		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter("DAYLIGHT_SAVINGS_TIME", LogicalType.BOOLEAN, PhysicalType.INTEGER, new IOOperations(ops),
				null, 0, 6, 2, 0, 1, true, false, true);
	}

	/**
	 * Creates a new maintenance configuration parameter.
	 *
	 * @return the configuration parameter
	 * @throws NoSuchTypeConverterException
	 *             the no such type converter exception
	 */
	private static ConfigurationParameter createEnableRouting() throws NoSuchTypeConverterException {

		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter("ENABLE_ROUTING", LogicalType.BOOLEAN, PhysicalType.INTEGER, new IOOperations(ops),
				null, 0, 6, 1, 0, 1, true, false, true);
	}

	/**
	 * Creates a new maintenance configuration parameter.
	 *
	 * @return the configuration parameter
	 * @throws NoSuchTypeConverterException
	 *             the no such type converter exception
	 */
	private static ConfigurationParameter createLocalResetDisabled() throws NoSuchTypeConverterException {

		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter("LOCAL_RESET_DISABLED", LogicalType.BOOLEAN, PhysicalType.INTEGER, new IOOperations(ops),
				null, 0, 6, 0, 0, 1, false, false, true);
	}

	/**
	 * Creates a new maintenance configuration parameter.
	 *
	 * @return the configuration parameter
	 * @throws NoSuchTypeConverterException
	 *             the no such type converter exception
	 */
	private static ConfigurationParameter createDutyCycleLimit() throws NoSuchTypeConverterException {

		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter("DUTYCYCLE_LIMIT", LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(ops),
				new IntegerToInteger(), 0, 7, 0, 1, 0, 180, 0, 255);
	}

	/**
	 * Creates a new maintenance configuration parameter.
	 *
	 * @return the configuration parameter
	 * @throws NoSuchTypeConverterException
	 *             the no such type converter exception
	 */
	private static ConfigurationParameter createCyclicInfoMsgOverdueThreshold() throws NoSuchTypeConverterException {

		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter("CYCLIC_INFO_MSG_OVERDUE_THRESHOLD", LogicalType.INTEGER, PhysicalType.INTEGER,
				new IOOperations(ops), (ITypeConverter) null, -1, 0, 0, 4, 0, 2, 0, Integer.MAX_VALUE);
	}

	/**
	 * Creates a new maintenance configuration parameter.
	 *
	 * @return the configuration parameter
	 * @throws NoSuchTypeConverterException
	 *             the no such type converter exception
	 */
	private static ConfigurationParameter createUTCOffset() throws NoSuchTypeConverterException {

		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter("UTC_OFFSET", LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(ops),
				new IntegerToSignedInteger(1.0 / 15.0, 0.0, 7), 0, 15, 0, 0, 7, 60, -720, 720);
	}

	/**
	 * Creates a new maintenance configuration parameter.
	 *
	 * @return the configuration parameter
	 * @throws NoSuchTypeConverterException
	 *             the no such type converter exception
	 */
	private static ConfigurationParameter createUTCDSTOffset() throws NoSuchTypeConverterException {

		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter("UTC_DST_OFFSET", LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(ops),
				new IntegerToSignedInteger(1.0 / 15.0, 0.0, 7), 0, 16, 0, 0, 7, 120, -720, 720);
	}

	/**
	 * Creates a new maintenance configuration parameter.
	 *
	 * @return the configuration parameter
	 * @throws NoSuchTypeConverterException
	 *             the no such type converter exception
	 */
	private static ConfigurationParameter createDSTEndMonth() throws NoSuchTypeConverterException {

		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter("DST_END_MONTH", LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(ops),
				null, 0, 17, 0, 0, 4, 10, 1, 12);
	}

	/**
	 * Creates a new maintenance configuration parameter.
	 *
	 * @return the configuration parameter
	 * @throws NoSuchTypeConverterException
	 *             the no such type converter exception
	 */
	private static ConfigurationParameter createDSTStartMonth() throws NoSuchTypeConverterException {

		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter("DST_START_MONTH", LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(ops),
				null, 0, 18, 0, 0, 4, 3, 1, 12);
	}

	/**
	 * Creates a new maintenance configuration parameter.
	 *
	 * @param weeksOfMonth
	 *            the weeks of month
	 * @return the configuration parameter
	 * @throws NoSuchTypeConverterException
	 *             the no such type converter exception
	 */
	private static ConfigurationParameter createDSTEndWeekOfMonth(String[] weeksOfMonth) throws NoSuchTypeConverterException {

		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter("DST_END_WEEK_OF_MONTH", LogicalType.ENUM, PhysicalType.INTEGER, new IOOperations(ops),
				new StringEnumToInteger(weeksOfMonth), 0, 17, 4, 0, 3, "LAST", "1.WEEK", "LAST");
	}

	/**
	 * Creates a new maintenance configuration parameter.
	 *
	 * @param weeksOfMonth
	 *            the weeks of month
	 * @return the configuration parameter
	 * @throws NoSuchTypeConverterException
	 *             the no such type converter exception
	 */
	private static ConfigurationParameter createDSTStartWeekOfMonth(String[] weeksOfMonth) throws NoSuchTypeConverterException {

		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter("DST_START_WEEK_OF_MONTH", LogicalType.ENUM, PhysicalType.INTEGER, new IOOperations(ops),
				new StringEnumToInteger(weeksOfMonth), 0, 18, 4, 0, 3, "LAST", "1.WEEK", "LAST");
	}

	/**
	 * Creates a new maintenance configuration parameter.
	 *
	 * @param weekdays
	 *            the weekdays
	 * @return the configuration parameter
	 * @throws NoSuchTypeConverterException
	 *             the no such type converter exception
	 */
	private static ConfigurationParameter createDSTEndDayOfWeek(String[] weekdays) throws NoSuchTypeConverterException {

		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter("DST_END_DAY_OF_WEEK", LogicalType.ENUM, PhysicalType.INTEGER, new IOOperations(ops),
				new StringEnumToInteger(weekdays), 0, 19, 3, 0, 3, "SUNDAY", "SUNDAY", "SATURDAY");
	}

	/**
	 * Creates a new maintenance configuration parameter.
	 *
	 * @param weekdays
	 *            the weekdays
	 * @return the configuration parameter
	 * @throws NoSuchTypeConverterException
	 *             the no such type converter exception
	 */
	private static ConfigurationParameter createDSTStartDayOfWeek(String[] weekdays) throws NoSuchTypeConverterException {

		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter("DST_START_DAY_OF_WEEK", LogicalType.ENUM, PhysicalType.INTEGER, new IOOperations(ops),
				new StringEnumToInteger(weekdays), 0, 19, 0, 0, 3, "SUNDAY", "SUNDAY", "SATURDAY");
	}

	/**
	 * Creates a new maintenance configuration parameter.
	 *
	 * @return the configuration parameter
	 * @throws NoSuchTypeConverterException
	 *             the no such type converter exception
	 */
	private static ConfigurationParameter createDSTEndTimeOfDay() throws NoSuchTypeConverterException {

		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter("DST_END_TIME", LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(ops),
				new IntegerToInteger(1.0 / 15.0, 0.0), 0, 20, 0, 0, 7, 180, 0, 1425);
	}

	/**
	 * Creates a new maintenance configuration parameter.
	 *
	 * @return the configuration parameter
	 * @throws NoSuchTypeConverterException
	 *             the no such type converter exception
	 */
	private static ConfigurationParameter createDSTStartTimeOfDay() throws NoSuchTypeConverterException {

		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter("DST_START_TIME", LogicalType.INTEGER, PhysicalType.INTEGER, new IOOperations(ops),
				new IntegerToInteger(1.0 / 15.0, 0.0), 0, 21, 0, 0, 7, 120, 0, 1425);
	}

	/**
	 * Creates a new maintenance configuration parameter.
	 *
	 * @param parameterName
	 *            the parameter name
	 * @param listIndex
	 *            the listIndex
	 * @param defaultValue
	 *            the default value
	 * @param maxValue
	 *            the max value (absolute)
	 * @return the configuration parameter
	 * @throws NoSuchTypeConverterException
	 *             the no such type converter exception
	 */
	private static ConfigurationParameter createGeolocation(String parameterName, int listIndex, double defaultValue, double maxValue) throws NoSuchTypeConverterException {

		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter(parameterName, LogicalType.FLOAT, PhysicalType.INTEGER,
				new IOOperations(ops), new DoubleToSignedInteger(100.0, 0.0, 16), 0, listIndex, 0, 2, 0, defaultValue,
				-1.0 * maxValue, maxValue);
	}

	/**
	 * Creates a new maintenance configuration parameter.
	 *
	 * @return the configuration parameter
	 * @throws NoSuchTypeConverterException
	 *             the no such type converter exception
	 */
	private static ConfigurationParameter createRouterModeEnabled() throws NoSuchTypeConverterException {

		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter("ROUTER_MODULE_ENABLED", LogicalType.BOOLEAN, PhysicalType.INTEGER, new IOOperations(ops),
				null, 10, 1, 0, 0, 1, false, false, true);
	}

	/**
	 * Creates a new maintenance configuration parameter.
	 *
	 * @return the configuration parameter
	 * @throws NoSuchTypeConverterException
	 *             the no such type converter exception
	 */
	private static ConfigurationParameter createOvertempLevel() throws NoSuchTypeConverterException {

		byte ops = IOOperations.READ;
		ops |= IOOperations.WRITE;
		return new ConfigurationParameter("OVERTEMP_LEVEL", LogicalType.INTEGER, PhysicalType.INTEGER,
				new IOOperations(ops), new IntegerToSignedInteger(1.0, 0.0, 8), 0, 28, 0, 1, 0, 70, -128, 127);
	}

}
