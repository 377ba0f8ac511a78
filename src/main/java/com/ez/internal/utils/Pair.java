/*
 * Generic holder of two values; the first is fixed, the second can be replaced, and both take
 * part, null-safely, in equality and hashing.
 */
package com.ez.internal.utils;

import java.util.Objects;

/** Two values; equal when both values are equal. */
public class Pair<A, B> {

	private final A first;
	private B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	/**
	 * Replacing the second value changes the hash code, so a pair already held in a hash-based set
	 * or map is no longer found there.
	 */
	public void setSecond(B second) {
		this.second = second;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair<?, ?> o = (Pair<?, ?>) obj;
		return Objects.equals(first, o.first) && Objects.equals(second, o.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
