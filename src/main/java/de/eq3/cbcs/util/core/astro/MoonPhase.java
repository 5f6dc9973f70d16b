package de.eq3.cbcs.util.core.astro;

/**
 * The phases of the moon as calculated by
 * {@link SunMoon#calculateMoonphase(int, int, int)}.
 */
public enum MoonPhase
{
	NEW_MOON, INC_MOON_1, INC_MOON_2, INC_MOON_3, FULL_MOON, DEC_MOON_3, DEC_MOON_2, DEC_MOON_1
}
