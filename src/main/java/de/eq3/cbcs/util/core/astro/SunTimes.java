/*
 * Mutable holder for the sunrise and sunset of one day, each stored in two forms: a single
 * minute-of-day value and separate hour and minute fields. Values are filled through the setters
 * and read back through the getters.
 */
package de.eq3.cbcs.util.core.astro;

/**
 * Sunrise and sunset of a day, as calculated by {@link SunMoon}.
 */
public class SunTimes
{
	/**
	 * No setter derives one form from the other, so whoever fills this object must set the
	 * minute-of-day and the hour and minute fields together to keep them in agreement.
	 */
	private int sunriseMinuteOfDay;
	private int sunsetMinuteOfDay;
	private int sunriseHour;
	private int sunriseMinute;
	private int sunsetHour;
	private int sunsetMinute;

	public int getSunriseMinuteOfDay()
	{
		return sunriseMinuteOfDay;
	}

	public void setSunriseMinuteOfDay(int sunriseMinuteOfDay)
	{
		this.sunriseMinuteOfDay = sunriseMinuteOfDay;
	}

	public int getSunsetMinuteOfDay()
	{
		return sunsetMinuteOfDay;
	}

	public void setSunsetMinuteOfDay(int sunsetMinuteOfDay)
	{
		this.sunsetMinuteOfDay = sunsetMinuteOfDay;
	}

	public int getSunriseHour()
	{
		return sunriseHour;
	}

	public void setSunriseHour(int sunriseHour)
	{
		this.sunriseHour = sunriseHour;
	}

	public int getSunriseMinute()
	{
		return sunriseMinute;
	}

	public void setSunriseMinute(int sunriseMinute)
	{
		this.sunriseMinute = sunriseMinute;
	}

	public int getSunsetHour()
	{
		return sunsetHour;
	}

	public void setSunsetHour(int sunsetHour)
	{
		this.sunsetHour = sunsetHour;
	}

	public int getSunsetMinute()
	{
		return sunsetMinute;
	}

	public void setSunsetMinute(int sunsetMinute)
	{
		this.sunsetMinute = sunsetMinute;
	}
}
