package de.eq3.cbcs.server.core.backend;

/**
 * Thrown when a parameter is not in the (link) configuration description of a channel.
 */
public class ParameterNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String parameterName;

	public ParameterNotFoundException(String parameterName) {
		super("Unknown parameter: " + parameterName);
		this.parameterName = parameterName;
	}

	public String getParameterName() {
		return parameterName;
	}

}
