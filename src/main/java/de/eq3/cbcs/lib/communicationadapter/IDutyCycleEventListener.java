package de.eq3.cbcs.lib.communicationadapter;

/**
 * Listener for the duty cycle events of the radio module.
 */
public interface IDutyCycleEventListener {

	/**
	 * @param dutyCycle the duty cycle used, in percent
	 * @param dutyCycleRising whether it is rising or falling
	 */
	void dutyCycleEvent(float dutyCycle, boolean dutyCycleRising);
}
