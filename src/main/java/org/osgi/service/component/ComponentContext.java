/*
 * Wraps a single BundleContext supplied at construction and hands it back unchanged.
 */
package org.osgi.service.component;

import org.osgi.framework.BundleContext;

public class ComponentContext {

    private BundleContext bundleContext;

    public ComponentContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    public BundleContext getBundleContext() {
        return bundleContext;
    }
}
