package com.ez.internal.id;

import java.util.Arrays;

/**
 * One part of an entity id (project, resource, analysis ...). Segments compare by value: two segments are equal when
 * they are of the same class and their {@link #values()} are equal. A segment that gives no values compares by identity.
 */
public abstract class EZSegment {

	/**
	 * @return the values that identify this segment, or null to compare by identity
	 */
	protected Object[] values() {
		// Subclasses that return values must keep them unchanged while the segment is in a hashed
		// collection.
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		Object[] v = values();
		// With no values, two different segments are never equal, even if they are of the same
		// class.
		return v != null && Arrays.equals(v, ((EZSegment) obj).values());
	}

	@Override
	public int hashCode() {
		Object[] v = values();
		// The class is part of the hash, so equal values in different segment classes usually hash
		// apart.
		return v == null ? System.identityHashCode(this) : 31 * getClass().hashCode() + Arrays.hashCode(v);
	}

	@Override
	public String toString() {
		Object[] v = values();
		return getClass().getSimpleName() + (v == null ? "" : Arrays.toString(v));
	}
}
