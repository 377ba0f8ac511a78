package com.ez.mainframe.gui.graphs;

import com.ez.internal.id.EZEntityID;
import com.ez.workspace.state.EventType;
import com.ez.workspace.state.IStateListener;

/**
 * Passes the annotation events of the workspace to the annotation state of a graph.
 */
public class AnnotationStateListener implements IStateListener {

	private final AnnotationPartStateManager manager;

	public AnnotationStateListener(AnnotationPartStateManager manager) {
		this.manager = manager;
	}

	@Override
	public void stateChanged(EventType type, Object data) {
		// Every other event, or data that is not an EZEntityID, is ignored.
		if (type == EventType.EZANNOTATION_EVENT_TYPE && data instanceof EZEntityID) {
			manager.annotationChanged((EZEntityID) data);
		}
	}
}
