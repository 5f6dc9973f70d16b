/*
 * Utility holder whose bundle lookup returns null for every class.
 */
package org.osgi.framework;

public class FrameworkUtil {
    public static Bundle getBundle(Class<?> clazz) {
        return null;
    }
}
