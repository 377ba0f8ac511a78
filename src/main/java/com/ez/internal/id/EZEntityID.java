package com.ez.internal.id;

import java.util.ArrayList;
import java.util.List;

/**
 * Identifies a resource or an analysis by its ordered segments (project first, then the resource, then extra
 * segments). Ids compare by value, so they can be used as map keys and in List.contains.
 */
public class EZEntityID {

	private final List<EZSegment> segments = new ArrayList<>();

	public void addSegment(EZSegment segment) {
		segments.add(segment);
	}

	public void addEntitySegments(EZEntityID other) {
		// The other id's segments are appended after this id's segments; the segment objects are
		// shared, not copied.
		segments.addAll(other.segments);
	}

	/**
	 * @return the first segment of the given class, or null when the id holds none
	 */
	public <T extends EZSegment> T getSegment(Class<T> segmentClass) {
		for (EZSegment s : segments) {
			if (segmentClass.isInstance(s)) {
				return segmentClass.cast(s);
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		// Segment order counts: the same segments in another order make an unequal id. Adding a
		// segment changes the hash, so an id must not be changed while it is a map key.
		return this == obj || (obj instanceof EZEntityID && segments.equals(((EZEntityID) obj).segments));
	}

	@Override
	public int hashCode() {
		return segments.hashCode();
	}

	@Override
	public String toString() {
		return segments.toString();
	}
}
