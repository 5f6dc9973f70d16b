package de.eq3.cbcs.server.core.backend;

/**
 * Thrown when a backend command names a device that belongs to another access point.
 */
public class WrongAccessPointException extends Exception {

	private static final long serialVersionUID = 1L;

}
