/*
 * Checks the sunrise and sunset times SunMoon computes for Berlin coordinates on one summer-time
 * day and one winter-time day, and the moon phase it gives for four days of one month. Times are
 * compared as minutes since midnight, with five minutes of slack either way.
 */
package de.eq3.cbcs.util.core.astro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SunMoonTest {

	private static final double BERLIN_LONGITUDE = 13.40;
	private static final double BERLIN_LATITUDE = 52.52;

	/**
	 * Passes when the two minute-of-day values differ by at most 5; for example, an expected 357
	 * (5 * 60 + 57) accepts anything from 352 to 362.
	 */
	private static void assertNear(int expectedMinuteOfDay, int actualMinuteOfDay) {
		assertTrue("expected about " + expectedMinuteOfDay + ", got " + actualMinuteOfDay,
			Math.abs(expectedMinuteOfDay - actualMinuteOfDay) <= 5);
	}

	@Test
	public void sunriseAndSunsetInBerlin() {
		// 2024-04-20, summer time: sunrise 05:57, sunset 20:17
		SunTimes april = SunMoon.calculateSunriseSunset(20, 4, 2024, BERLIN_LONGITUDE, BERLIN_LATITUDE, 1, true);
		assertNear(5 * 60 + 57, april.getSunriseMinuteOfDay());
		assertNear(20 * 60 + 17, april.getSunsetMinuteOfDay());
		// The hour and minute getters must agree with the minute-of-day value by integer division
		// by 60 and remainder by 60.
		assertEquals(april.getSunriseMinuteOfDay() / 60, april.getSunriseHour());
		assertEquals(april.getSunsetMinuteOfDay() % 60, april.getSunsetMinute());

		// 2024-12-21, winter time: sunrise 08:15, sunset 15:54
		SunTimes december = SunMoon.calculateSunriseSunset(21, 12, 2024, BERLIN_LONGITUDE, BERLIN_LATITUDE, 1, false);
		assertNear(8 * 60 + 15, december.getSunriseMinuteOfDay());
		assertNear(15 * 60 + 54, december.getSunsetMinuteOfDay());
	}

	@Test
	public void moonPhasesOfJuly2024() {
		// new moon on 2024-07-05, full moon on 2024-07-21
		assertEquals(MoonPhase.NEW_MOON, SunMoon.calculateMoonphase(5, 7, 2024));
		// A day between new and full moon is expected as INC_MOON_2, and a day after full moon as
		// DEC_MOON_2.
		assertEquals(MoonPhase.INC_MOON_2, SunMoon.calculateMoonphase(13, 7, 2024));
		assertEquals(MoonPhase.FULL_MOON, SunMoon.calculateMoonphase(20, 7, 2024));
		assertEquals(MoonPhase.DEC_MOON_2, SunMoon.calculateMoonphase(28, 7, 2024));
	}
}
