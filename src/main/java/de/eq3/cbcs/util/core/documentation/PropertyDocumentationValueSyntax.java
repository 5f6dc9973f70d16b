package de.eq3.cbcs.util.core.documentation;

/**
 * Enumeration of the syntactical structures of a property's value, see
 * {@link ServicePropertyDocumentation}.
 */
public enum PropertyDocumentationValueSyntax {

	/** Free text */
	STRING,
	/** Integer number */
	INTEGER,
	/** true or false */
	BOOLEAN,
	/** Path of a file or directory */
	PATH,
	/** URL */
	URL
}
