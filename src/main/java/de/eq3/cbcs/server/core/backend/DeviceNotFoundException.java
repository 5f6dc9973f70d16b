package de.eq3.cbcs.server.core.backend;

/**
 * Thrown when a backend command names a device that is not in the device map.
 */
public class DeviceNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

}
