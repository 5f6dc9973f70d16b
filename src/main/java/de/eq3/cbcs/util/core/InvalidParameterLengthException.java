package de.eq3.cbcs.util.core;

/**
 * Thrown when a byte array or a parameter has not the expected length.
 */
public class InvalidParameterLengthException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidParameterLengthException(String message)
	{
		super(message);
	}

	public InvalidParameterLengthException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
