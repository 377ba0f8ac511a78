package com.ez.workspace.state;

/** The kinds of state events a listener can register for. */
public enum EventType {
	/** An annotation of a resource was added, changed or removed. */
	EZANNOTATION_EVENT_TYPE
}
