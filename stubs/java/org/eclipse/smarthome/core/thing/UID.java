package org.eclipse.smarthome.core.thing;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Stand-in for Eclipse SmartHome's UID: an id of colon-separated segments, the first being the binding id.
 */
public abstract class UID implements Serializable {

	private final String[] segments;

	protected UID(String uid) {
		this(uid.split(":", -1));
	}

	protected UID(String... segments) {
		if (segments.length < getMinimalNumberOfSegments()) {
			throw new IllegalArgumentException("UID must have at least " + getMinimalNumberOfSegments() + " segments: "
					+ String.join(":", segments));
		}
		for (String segment : segments) {
			// A segment must not be empty here, while the real UID also accepts an empty segment.
			if (segment == null || !segment.matches("[A-Za-z0-9_-]+")) {
				throw new IllegalArgumentException("UID segment '" + segment + "' contains invalid characters");
			}
		}
		this.segments = segments;
	}

	protected abstract int getMinimalNumberOfSegments();

	protected String[] getSegments() {
		return segments.clone();
	}

	protected String getSegment(int index) {
		return segments[index];
	}

	protected String getLastSegment() {
		return segments[segments.length - 1];
	}

	public String getBindingId() {
		return segments[0];
	}

	public String getAsString() {
		return String.join(":", segments);
	}

	@Override
	public String toString() {
		return getAsString();
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && Arrays.equals(segments, ((UID) obj).segments);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(segments);
	}
}
