package com.ez.graphs.viewer.odb.ui;

import com.ez.internal.id.EZEntityID;
import com.ez.mainframe.gui.graphs.ContentProvider;
import com.ez.workspace.analysis.graph.job.GraphAnalysisJob;

/**
 * Job of the graphs drawn from the graph database, with a mouse hook of that kind.
 */
public abstract class ResolutionBaseJob extends GraphAnalysisJob {

	protected ResolutionBasedMouseHook mouseActionsHook;

	public ResolutionBaseJob(EZEntityID id) {
		super(id);
	}

	/**
	 * Sets the structure (inventory) content provider of the graph, bound to the mouse hook.
	 */
	protected void initContentProviders() {
		// With no providers yet one is created; otherwise the existing ones are bound to this
		// job's hook.
		if (graphInfo.getContentProviders() == null) {
			ContentProvider icp = new ContentProvider(mouseActionsHook);
			icp.setHasExport(true);
			graphInfo.setContentProvider(icp);
		} else {
			for (Object cp : graphInfo.getContentProviders()) {
				if (cp instanceof ContentProvider) {
					((ContentProvider) cp).setHook(mouseActionsHook);
				}
			}
		}
	}

	@Override
	public void closing() {
		// The hook is disposed once; clearing it makes a second closing call harmless.
		if (mouseActionsHook != null) {
			mouseActionsHook.dispose();
			mouseActionsHook = null;
		}
		super.closing();
	}
}
