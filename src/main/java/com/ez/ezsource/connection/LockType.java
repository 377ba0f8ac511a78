package com.ez.ezsource.connection;

/**
 * How a project's SQL repository is locked while a task runs on it.
 */
public enum LockType {
	/** Readers share the repository. */
	Shared
}
