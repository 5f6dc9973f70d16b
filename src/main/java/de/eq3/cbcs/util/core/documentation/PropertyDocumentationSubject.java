package de.eq3.cbcs.util.core.documentation;

/**
 * Enumeration of the subjects a {@link ServicePropertyDocumentation} is
 * intended for.
 */
public enum PropertyDocumentationSubject {

	/** Property of the server */
	SERVER,
	/** Property of the access point */
	ACCESSPOINT
}
