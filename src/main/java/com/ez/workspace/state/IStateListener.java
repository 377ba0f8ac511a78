package com.ez.workspace.state;

/** Receives the state events it is registered for with {@link StateManager#register(IStateListener, EventType)}. */
public interface IStateListener {

	/**
	 * @param type the kind of event
	 * @param data what changed (e.g. the entity id of an annotated resource)
	 */
	void stateChanged(EventType type, Object data);
}
