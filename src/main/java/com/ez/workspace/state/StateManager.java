/*
 * Keeps one process-wide registry that maps each event type to its listeners, and on fire calls
 * every listener of that type in registration order with the event's type and data.
 */
package com.ez.workspace.state;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Passes the application's state events to the listeners registered for their type. */
public final class StateManager {

	private static final StateManager INSTANCE = new StateManager();

	private final Map<EventType, CopyOnWriteArrayList<IStateListener>> listeners = new ConcurrentHashMap<>();

	private StateManager() {
	}

	public static StateManager getInstance() {
		return INSTANCE;
	}

	public void register(IStateListener listener, EventType type) {
		// computeIfAbsent creates the type's list once even under concurrent registration, and
		// addIfAbsent keeps a listener registered twice from being called twice.
		listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).addIfAbsent(listener);
	}

	public void unregister(IStateListener listener, EventType type) {
		CopyOnWriteArrayList<IStateListener> l = listeners.get(type);
		if (l != null) {
			l.remove(listener);
		}
	}

	/** Tells every listener registered for the type. */
	public void fire(EventType type, Object data) {
		// Loops over a snapshot of the list, so listeners may register or unregister during the
		// call; a type nobody registered for gets an empty list and no calls.
		for (IStateListener l : listeners.getOrDefault(type, new CopyOnWriteArrayList<>())) {
			l.stateChanged(type, data);
		}
	}
}
