package de.eq3.cbcs.util.core.documentation;

/**
 * Enumeration of the audiences a {@link ServicePropertyDocumentation} is
 * intended for.
 */
public enum PropertyDocumentationVisibility {

	/** Property for the operator of the service */
	OPERATOR,
	/** Property for developers only */
	DEVELOPER
}
