package org.eclipse.smarthome.core.common.registry;

/**
 * Stand-in for Eclipse SmartHome's RegistryChangeListener.
 */
public interface RegistryChangeListener<E> {

	void added(E element);

	void removed(E element);

	void updated(E oldElement, E element);
}
