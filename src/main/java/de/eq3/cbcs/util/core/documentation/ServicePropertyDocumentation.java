package de.eq3.cbcs.util.core.documentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be use to recursively document fields (e.g. properties)
 * of complex services. Each property should provide a short section
 * identifying the processing component it was used for or where it was defined
 * for (section), a short description describing the purpose of the property and
 * the possible property value to use (description).<br>
 * For the documentation the service properties also provide a section
 * indicating which rule processing component the property was used for or where
 * it was defined for (e.g. common, jetty, jersey, core, ...).
 */
@Target( ElementType.FIELD )
@Retention( RetentionPolicy.RUNTIME )
public @interface ServicePropertyDocumentation {
	/**
	 * @return The audience the property is intended for
	 */
	PropertyDocumentationVisibility[] visibility( );

	/**
	 * @return The subject the property is intended for
	 */
	PropertyDocumentationSubject[] subject( );

	/**
	 * @return The section the property is associated with
	 */
	PropertyDocumentationSection section( );

	/**
	 * @return The syntactical structure the property's value is intended for
	 */
	PropertyDocumentationValueSyntax syntax( );
	
	/**
	 * @return the default value of a given property
	 */
	String defaultsTo() default "";

	/**
	 * @return <code>true</code> if the property can be omitted leading to some
	 *         defined component behavior, <code>false</code> in case the system
	 *         is not able to do its job if the property is not provided.
	 */
	boolean optional() default false;

	/**
	 * @return The property description, covering the following topics:<br>
	 *         <ul>
	 *         <li>Purpose of the property</li>
	 *         <li>Possible values, OPTIONAL, min-max allowed</li>
	 *         <li>Behavior of the system in case its not provided</li>
	 *         <li>Additional hints, e.g. in case of dependencies or conflicts
	 *         with other properties. (CONFIG-INFO: ...)</li>
	 *         </ul>
	 */
	String description( );
}
