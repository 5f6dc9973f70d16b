package de.eq3.cbcs.devicedescription;

/**
 * A link between two channels of the same device. No shipped device description has one yet.
 */
public class InternalLinkDescription {
}
