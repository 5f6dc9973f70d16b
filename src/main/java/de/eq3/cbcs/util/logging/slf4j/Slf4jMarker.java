package de.eq3.cbcs.util.logging.slf4j;

import org.slf4j.Marker;

import de.eq3.cbcs.util.IMarker;

/**
 * An slf4j marker behind the {@link IMarker} facade.
 */
public class Slf4jMarker implements IMarker {

	private final Marker marker;

	Slf4jMarker(Marker marker) {
		this.marker = marker;
	}
}
