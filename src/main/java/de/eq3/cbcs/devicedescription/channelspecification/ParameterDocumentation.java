/*
 * The annotation is kept at runtime and only allowed on fields, so the text can be read by
 * reflection.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents a parameter identifier.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ParameterDocumentation {

    /**
     * The documentation text; it has no default, so every use must give it.
     */
    String text();
}
