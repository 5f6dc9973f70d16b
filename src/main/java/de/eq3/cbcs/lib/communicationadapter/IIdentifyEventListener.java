package de.eq3.cbcs.lib.communicationadapter;

/**
 * Listener for the identify events the radio module sends when it starts its bootloader or application.
 */
public interface IIdentifyEventListener {

	/**
	 * @param sender the access point id
	 * @param identifyString the identify string of the running module software
	 */
	void IdentifyReceived(Object sender, String identifyString);
}
