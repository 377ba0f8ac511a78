package com.ez.mainframe.data.utils;

/** Thrown when the user cancels a long computation. */
public class CanceledException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it can leave a computation without every method declaring it; the message
	 * reaches the handler unchanged.
	 */
	public CanceledException(String message) {
		super(message);
	}
}
