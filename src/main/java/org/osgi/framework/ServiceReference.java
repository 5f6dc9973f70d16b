package org.osgi.framework;

/**
 * Reference to a service of the {@link ServiceRegistry}.
 */
public interface ServiceReference<S> {
}
