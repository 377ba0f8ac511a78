package com.ez.mainframe.gui.graphs;

import com.ez.internal.id.EZEntityID;
import com.ez.workspace.analysis.graph.job.GraphAnalysisJob;
import com.ez.workspace.analysis.graph.mouseHook.MouseActionsHook;

/**
 * Job of a graph whose nodes carry annotations: the structure view gets an annotation content provider.
 */
public abstract class AnnotatedGraphJob extends GraphAnalysisJob {

	public AnnotatedGraphJob(EZEntityID id) {
		super(id);
	}

	/**
	 * Adds the structure content provider of the annotations, bound to the mouse hook.
	 */
	protected void addAnnContentProvider(MouseActionsHook hook) {
		// Replaces any content provider graphInfo held before; the new one selects through this
		// hook.
		graphInfo.setContentProvider(new ContentProvider(hook));
	}
}
