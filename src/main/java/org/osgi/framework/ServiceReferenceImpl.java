/*
 * Holds the service object itself, which getService returns unchanged.
 */
package org.osgi.framework;

public class ServiceReferenceImpl<S> implements ServiceReference<S> {

    private final S service;

    public ServiceReferenceImpl(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
