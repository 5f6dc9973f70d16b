/*
 * Records deployment conditions for Vert.x verticles in two local shared maps of the verticle's
 * Vertx instance. The condition name and criticality come from an EnsuresCondition annotation on a
 * method declared by the verticle's runtime class. fulfilled stores the name in
 * "deployment.conditions". unfulfillable stores it in "deployment.critical" and logs an error only
 * when the annotation is marked critical. Both read the annotation through
 * getPropertyFromAnnotation, and all three methods are static synchronized, so they run one at a
 * time per class loader.
 */
package de.eq3.cbcs.vertx.contract;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.Verticle;
import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public class Condition {
    private final static IEQ3Logger logger = EQ3LoggerFactory.getLogger(Condition.class);

    private static final String VALUE = "VALUE";
    private static final String CRITICAL = "CRITICAL";

    public static synchronized void fulfilled(Verticle instance) {
Vertx vertxInstance = instance.getVertx();

        LocalMap<String, String> fulfilledConditions = vertxInstance.sharedData().getLocalMap("deployment.conditions");

        // A null result means no declared method carries EnsuresCondition, and then nothing is
        // stored.
        String value = (String) getPropertyFromAnnotation(instance.getClass(), VALUE);

        if (value != null) {
            fulfilledConditions.put(value, value);
        }
    }

    public static synchronized void unfulfillable(Verticle instance) {
        Vertx vertxInstance = instance.getVertx();
        LocalMap<String, String> criticalConditions = vertxInstance.sharedData().getLocalMap("deployment.critical");
        // Boolean.TRUE.equals treats a null result, meaning no annotation was found, the same as
        // false, so nothing is recorded or logged.
        boolean critical = Boolean.TRUE.equals(getPropertyFromAnnotation(instance.getClass(), CRITICAL));

        if (critical) {
            String property = (String) getPropertyFromAnnotation(instance.getClass(), VALUE);
            criticalConditions.put(property, property);

            logger.error("**************************************************************************************");
            logger.error("deployment will be terminated because of critical " + instance.getClass().getSimpleName());

        }
    }

    /**
     * Scans only methods declared by the class itself, not inherited ones, and returns the first
     * matching annotation's attribute. Reflection gives no fixed method order, so with several
     * annotated methods the one used is not predictable.
     */
    private static synchronized Object getPropertyFromAnnotation(Class clazz, String property) {
        Annotation[] annotations;
        try {
            for (Method method : clazz.getDeclaredMethods()) {
                annotations = method.getDeclaredAnnotations();
                for (Annotation annotation : annotations) {
                    if (annotation.annotationType().equals(EnsuresCondition.class)) {
                        // The property is matched by prefix, so any string other than one starting
                        // with VALUE or CRITICAL falls through and yields null.
                        if (property.startsWith(VALUE)) {
                            return ((EnsuresCondition) annotation).value();
                        } else if (property.startsWith(CRITICAL)) {
                            return ((EnsuresCondition) annotation).critical();
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
