package de.eq3.cbcs.server.core.backend;

/**
 * Thrown when no access point is in the access point map.
 */
public class AccessPointNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

}
