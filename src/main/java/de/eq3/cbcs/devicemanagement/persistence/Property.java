package de.eq3.cbcs.devicemanagement.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a getter of an {@link Entity} to a persisted field.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Property {

    /**
     * @return the position of the field in the record
     */
    int order();

    String name();

    /**
     * @return the type of the stored value: String, byte, int, long or boolean
     */
    String type();

    /**
     * @return true if the stored value is that of the method {@link #subproperty()} of the returned object
     */
    boolean embedded() default false;

    /**
     * @return the name of the method called on the returned object if {@link #embedded()}
     */
    String subproperty() default "";
}
