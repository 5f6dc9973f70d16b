package de.eq3.cbcs.lib.communicationadapter;

/**
 * How a frame is sent: once, with a burst or with a triple burst (wakes listening devices).
 */
public enum BurstMode {
	Normal, Burst, TrippleBurst
}
