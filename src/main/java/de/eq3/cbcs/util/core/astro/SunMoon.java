package de.eq3.cbcs.util.core.astro;

public class SunMoon
{
	// Table for the length of month in the year
	private static final byte[] DAYS_PER_MONTH =
		{ 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	/** Last value of the sine tables for the sun declination */
	private static final int MAX_VALUE_DECLINATION = 366;

	/** Step of values in the sine tables for the sun declination */
	private static final int STEP_DECLINATION = 10;

	/** Sine table for the sun declination - scaling factor 1/10000 */
	private static final short[] S16_SIN_DEC =
	{ -3902, -3715, -3420, -3025, -2536, -1967, -1334, -655, 45, 745, 1419,
			2045, 2605, 3082, 3465, 3745, 3918, 3981, 3933, 3775, 3509, 3139,
			2674, 2125, 1507, 838, 140, -561, -1244, -1885, -2464, -2964, -3373,
			-3681, -3883, -3975, -3957, -3827 };

	/** Cosine table for the sun declination - scaling factor 1/1000 */
	private static final short[] S16_COS_DEC =
	{ 920, 928, 939, 953, 967, 980, 991, 997, 999, 997, 989, 978, 965, 951,
			938, 927, 920, 917, 919, 925, 936, 949, 963, 977, 988, 996, 999,
			998, 992, 982, 969, 955, 941, 929, 921, 917, 918, 923 };

	/** Last value of the sine tables for the geo location */
	private static final int MAX_VALUE_LATITUDE = 1250;

	/** Step of values in the sine tables for the geo location */
	private static final int STEP_LATITUDE = 50;

	/** Sine table for the latitude - scaling factor 1/10000 */
	private static final short[] S16_SIN_LATITUDE =
	{ -8660, -8191, -7660, -7071, -6427, -5735, -4999, -4226, -3420, -2588,
			-1736, -871, 0, 871, 1736, 2588, 3420, 4226, 4999, 5735, 6427, 7071,
			7660, 8191, 8660, 9063 };

	/** Cosine table for the latitude - scaling factor 1/1000 */
	private static final short[] S16_COS_LATITUDE =
	{ 500, 573, 642, 707, 766, 819, 866, 906, 939, 965, 984, 996, 1000, 996,
			984, 965, 939, 906, 866, 819, 766, 707, 642, 573, 500, 422 };

	/** Table for arccos determination for -1..1 - scaling 1/10000 */
	private static final short[] S16_ARCCOS =
	{ 31415, 26905, 24980, 23461, 22142, 20943, 19823, 18754, 17721, 16709,
			15707, 14706, 13694, 12661, 11592, 10471, 9272, 7953, 6435, 4510,
			0 };

	/** Last value of the table for the sun equation of time */
	private static final int MAX_VALUE_TIME_EQU = 365;

	/** Step of values in the table for the sun equation of time */
	private static final int STEP_TIME_EQU = 10;

	/** Table for the sun equation time in minutes */
	private static final short[] S16_TIME_EQU =
	{ -3, -7, -11, -13, -14, -13, -12, -9, -6, -3, 0, 1, 3, 3, 3, 2, 0, -1,
			-3, -5, -6, -6, -5, -3, -1, 2, 5, 9, 12, 15, 16, 16, 15, 12, 8, 4,
			0, -5 };


	/**
	 * Linear interpolation in a table.
	 *
	 * @param table
	 *            the table of values
	 * @param index
	 *            the index numerator
	 * @param indexDenominator
	 *            the index denominator
	 * @param indexMaximum
	 *            maximum value for the index
	 * @return [out] table value, 0 if index exceeds indexMaximum
	 */
	private static int getTableValue(short[] table, int index,
			int indexDenominator, int indexMaximum)
	{
		if (index > indexMaximum)
		{
			return 0;
		}
		int temp = index / indexDenominator;
		index = index % indexDenominator;
		int k = (int) (table[temp + 1] - table[temp]);
		k *= index;
		k /= indexDenominator;
		k += table[temp];
		return k;
	}

	/**
	 * Calculate the number of the day from the date
	 * 
	 * @param day the numeral of the day in the month
	 * @param month the numeral of the month in the year
	 * @param year the year number
	 * @return the number of the day in the year, range 1..366
	 */
	private static int calculateNoOfDays(int day, int month, int year)
	{
		int k = day;
		for (int i = 0; i < month - 1; i++)
		{
			k += DAYS_PER_MONTH[i];
		}
		if ((year % 4) == 0 && month > 2)
			k++;
		return k;
	}

	/**
	 * Calculate sunrise and sunset times for a specific location, date and time
	 * zone
	 * 
	 * @param day
	 *            the numeral of the day in the month
	 * @param month
	 *            the numeral of the month in the year
	 * @param year
	 *            the year number
	 * @param longitude
	 *            geographic longitude in degrees, eastern longitude positive
	 * @param latitude
	 *            geographic latitude in degrees, northern latitude positive
	 * @param utcOffset
	 *            the time difference in hours between UTC and the current
	 *            timezone (positive values east of Greenwich)
	 * @param dst
	 *            if set, summertime is used
	 * @return [out] the calculated times for sunrise and sunset
	 */
	public static SunTimes calculateSunriseSunset(int day, int month, int year,
			double longitude, double latitude, int utcOffset, boolean dst)
	{
		int days = calculateNoOfDays(day, month, year);
		if (dst == true)
		{
			// summer time adjustment
			utcOffset++;
		}
		// calulate sunrise and sunset
		return calculateSunriseSunset(longitude, latitude, days, utcOffset);
	}

	public static SunTimes calculateSunriseSunset(double longitude,
			double latitude, int dayOfTheYear, int effectiveUtcOffset)
	{
		// for interpolation a value scaled by 1/10 is used
		int effectiveLongitude =
				(int) ((longitude * 100.0 + 5.0) / 10.0);
		if (effectiveLongitude > 1800)
			effectiveLongitude = 1800;
		else if (effectiveLongitude < -1800)
			effectiveLongitude = -1800;

		// for interpolation a value scaled by 1/10 is used
		int effectiveLatitude =
				(int) ((latitude * 100.0 + 5.0) / 10.0);
		if (effectiveLatitude >= 650)
			effectiveLatitude = 649;
		else if (effectiveLatitude <= -650)
			effectiveLatitude = -649;

		// Initialize result data
		SunTimes sun = new SunTimes();
		// Determine the sun declination for this day (scaled by 1/10000)
		int value =
				getTableValue(S16_SIN_DEC, dayOfTheYear, STEP_DECLINATION,
						MAX_VALUE_DECLINATION);
		boolean flag = false;
		if (value < 0)
		{
			value *= -1;
			flag = true;
		}
		// Consider latitude of location (scaled by 1/10000)
		value *=
				getTableValue(S16_SIN_LATITUDE, effectiveLatitude + 600,
						STEP_LATITUDE, MAX_VALUE_LATITUDE);
		if (flag == true)
		{
			value *= -1;
		}
		value = -1453653 - value;
		value /= getTableValue(S16_COS_DEC, dayOfTheYear,
				STEP_DECLINATION, MAX_VALUE_DECLINATION);
		value /=
				getTableValue(S16_COS_LATITUDE, effectiveLatitude + 600,
						STEP_LATITUDE, MAX_VALUE_LATITUDE);
		value = getTableValue(S16_ARCCOS, value + 100, 10, 200);
		// convert the hour angle (scaled by 1/10000 rad) to minutes
		value = (value * 7200) / 314000;
		// correction for equation of time
		int temp =
				getTableValue(S16_TIME_EQU, dayOfTheYear, STEP_TIME_EQU,
						MAX_VALUE_TIME_EQU);
		// correction for longitude: the location should be in the middle of the
		// time zone. 1 degree is 4 minutes difference (or += to the other
		// direction)
		sun.setSunriseMinuteOfDay(720 - value - temp);
		sun.setSunsetMinuteOfDay(720 + value - temp);
		// calculate the offset in minutes (60 minutes per 15 degree
		// longitude)
		temp = (150 - effectiveLongitude) * 60 / 150;
		sun.setSunriseMinuteOfDay(sun.getSunriseMinuteOfDay() + temp
				+ (effectiveUtcOffset - 1) * 60);
		sun.setSunsetMinuteOfDay(sun.getSunsetMinuteOfDay() + temp
				+ (effectiveUtcOffset - 1) * 60);
		if (sun.getSunriseMinuteOfDay() < 0)
		{
			sun.setSunriseMinuteOfDay(sun.getSunriseMinuteOfDay() + 1440);
		}
		if (sun.getSunsetMinuteOfDay() > 1440)
		{
			sun.setSunsetMinuteOfDay(sun.getSunsetMinuteOfDay() % 1440);
		}
		sun.setSunriseHour(sun.getSunriseMinuteOfDay() / 60);
		sun.setSunriseMinute(sun.getSunriseMinuteOfDay() % 60);
		sun.setSunsetHour(sun.getSunsetMinuteOfDay() / 60);
		sun.setSunsetMinute(sun.getSunsetMinuteOfDay() % 60);

		return sun;
	}

	/**
	 * Calculate the moon phase from current date
	 * 
	 * @param day
	 *            the numeral of the day in the month
	 * @param month
	 *            the numeral of the month in the year
	 * @param year
	 *            the year number
	 * @return [out] the moon phase
	 */
	public static MoonPhase calculateMoonphase(int day, int month, int year)
	{
		long k = calculateNoOfDays(day, month, year);
		k *= 1000;
		k /= 365;
		k += (year * 1000);
		k *= 12369;
		k -= (19 * 10000);
		k /= 10000;
		k %= 100;

		int i = (int) k;
		if (i <= 3)
		{
			return MoonPhase.NEW_MOON;
		}
		else if (i <= 17)
		{
			return MoonPhase.INC_MOON_1;
		}
		else if (i <= 31)
		{
			return MoonPhase.INC_MOON_2;
		}
		else if (i <= 46)
		{
			return MoonPhase.INC_MOON_3;
		}
		else if (i <= 53)
		{
			return MoonPhase.FULL_MOON;
		}
		else if (i <= 67)
		{
			return MoonPhase.DEC_MOON_3;
		}
		else if (i <= 81)
		{
			return MoonPhase.DEC_MOON_2;
		}
		else if (i <= 96)
		{
			return MoonPhase.DEC_MOON_1;
		}
		else
		{
			return MoonPhase.NEW_MOON;
		}
	}

}
