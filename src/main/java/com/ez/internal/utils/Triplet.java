/*
 * Generic holder of three final values set once at construction; equals, hashCode and toString
 * cover all three, and nulls are allowed.
 */
package com.ez.internal.utils;

import java.util.Objects;

/** Three values; equal when all three values are equal. */
public class Triplet<A, B, C> {

	private final A first;
	private final B second;
	private final C third;

	public Triplet(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	public C getThird() {
		return third;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The instanceof check ignores type parameters and accepts subclasses, so triplets
		// declared with different types but equal values compare equal.
		if (!(obj instanceof Triplet)) {
			return false;
		}
		Triplet<?, ?, ?> o = (Triplet<?, ?, ?>) obj;
		return Objects.equals(first, o.first) && Objects.equals(second, o.second) && Objects.equals(third, o.third);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second, third);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ", " + third + ")";
	}
}
