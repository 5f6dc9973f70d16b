package de.eq3.esh.binding.lightify.handler;

import se.m7n.lightify.Connection;
import se.m7n.lightify.Group;
import se.m7n.lightify.Light;

/**
 * The {@link LightStatusListener} must be implemented to receive updates 
 * from a lightify bridge. 
 */
public interface LightStatusListener {

    /**
     * Called whenever lightify supplies new status details.
     * @param lightifyClient
     * @param light
     */
	void onLightStateChanged(Connection lightifyClient, Light light);
	
	/**
	 * Called whenever a lightify light is removed
	 * @param lightifyClient
	 * @param Light
	 */
	void onLightRemoved(Connection lightifyClient, Light Light);
	
	/**
	 * Called whenever a lightify light is added
	 * @param lightifyClient
	 * @param Light
	 */
	void onLightAdded(Connection lightifyClient, Light Light);
	
	/**
	 * Called when a lightify group is added
	 * @param Group
	 */
	void onGroupAdded(Connection lighitifyClient, Group Group);

}
