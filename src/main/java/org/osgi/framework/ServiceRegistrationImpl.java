/*
 * Handle returned by the registry for one registration, holding the registry, the class names and
 * the service object so that unregistering can hand the pair back. Only the first class name takes
 * part in unregistering, which matches how the registry files services under their first name.
 */
package org.osgi.framework;

import java.util.Dictionary;

public class ServiceRegistrationImpl<S> implements ServiceRegistration<S> {

    private final ServiceRegistry registry;
    private final String[] clazzes;
    private final S service;

    public ServiceRegistrationImpl(ServiceRegistry registry, String clazz, S service, Dictionary<String, ?> dictionary) {
        this(registry,new String[] {clazz},service,dictionary);
    }

    public ServiceRegistrationImpl(ServiceRegistry registry, String[] clazzes, S service,
                                   Dictionary<String, ?> dictionary) {

        this.registry = registry;
        this.clazzes = clazzes;
        this.service = service;
    }

    @Override
    public ServiceReference<S> getReference() {
        return  null;
    }

    @Override
    public void setProperties(Dictionary<java.lang.String, ?> properties) {

    }


    @Override
    public void unregister() {
        // The registry stores each service under its first class name, so clazzes[0] is the key
        // that finds it again.
        registry.unregisterService(clazzes[0], service);
    }
}
