package org.osgi.framework;

import java.util.Dictionary;

/**
 * A service registered in the {@link ServiceRegistry}.
 */
public interface ServiceRegistration<S> {

    ServiceReference<S> getReference();

    void setProperties(Dictionary<String, ?> properties);

    void unregister();
}
