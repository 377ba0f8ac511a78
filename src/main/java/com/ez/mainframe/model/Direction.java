package com.ez.mainframe.model;

/** The direction in which a graph is followed from its inputs. No direction (null) means both. */
public enum Direction {
	FORWARD, BACKWARD, BOTH;

	/**
	 * Only BACKWARD turns the forward walk off; BOTH and null both give true.
	 */
	public static boolean doForward(Direction d) {
		return d != BACKWARD;
	}

	/**
	 * Only FORWARD turns the backward walk off; BOTH and null both give true.
	 */
	public static boolean doBackward(Direction d) {
		return d != FORWARD;
	}
}
