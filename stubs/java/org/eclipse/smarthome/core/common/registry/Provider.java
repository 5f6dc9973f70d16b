package org.eclipse.smarthome.core.common.registry;

import java.util.Collection;

/**
 * Stand-in for Eclipse SmartHome's Provider: a source of registry elements.
 */
public interface Provider<E> {

	Collection<E> getAll();
}
