/*
 * Empty placeholder type; declares no state or behaviour.
 */
package org.osgi.framework;

public class Bundle {

}
