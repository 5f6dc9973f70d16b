package de.eq3.cbcs.protocol.hmip;

/**
 * Thrown when a frame holds a value that no constant of the enum it is read
 * into stands for.
 */
public class InvalidEnumValueException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidEnumValueException(String message) {
		super(message);
	}
}
