package de.eq3.cbcs.util;

/**
 * A marker to tag log statements, handed out by
 * {@link EQ3LoggerFactory#getMarker(String)}.
 */
public interface IMarker {
}
