package com.ez.workspace.model.segments;

import com.ez.internal.id.EZSegment;

/** Wraps the model object of a graph node (its "Node_Mainframe" attribute) so the properties view can show it. */
public class EZSourceMainframeNodeIdSg extends EZSegment {

	private final Object nodeMainframe;

	/**
	 * The wrapped object is the segment's only value.
	 */
	public EZSourceMainframeNodeIdSg(Object nodeMainframe) {
		this.nodeMainframe = nodeMainframe;
	}

	@Override
	protected Object[] values() {
		return new Object[] { nodeMainframe };
	}
}
