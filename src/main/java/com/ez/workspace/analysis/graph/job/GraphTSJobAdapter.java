package com.ez.workspace.analysis.graph.job;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;

import com.ez.internal.id.EZEntityID;
import com.ez.workspace.analysis.job.AbstractAnalysisJob;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.interactive.command.TSCommand;
import com.tomsawyer.interactive.swing.TSSwingCanvas;

/**
 * Job drawing a graph on a canvas of the graph-drawing library: layout commands and actions run with progress.
 */
public abstract class GraphTSJobAdapter extends AbstractAnalysisJob {

	/**
	 * Layout type codes, passed to doLayout and stored in currentLayoutType.
	 */
	public static final int HIERARCHICAL_LAYOUT = 1;
	public static final int SYMMETRIC_LAYOUT = 2;
	public static final int CIRCULAR_LAYOUT = 3;
	public static final int ORTHOGONAL_LAYOUT = 4;

	protected TSSwingCanvas canvas;
	protected int currentLayoutType = HIERARCHICAL_LAYOUT;

	public GraphTSJobAdapter(EZEntityID id) {
		super(id);
	}

	/**
	 * @return the graphs to lay out
	 */
	protected abstract List<TSEGraph> getGraphsToLayout();

	/**
	 * @return the layout commands of the type for each graph
	 */
	public List<TSCommand> doLayout(int type) {
		List<TSCommand> cmds = new ArrayList<TSCommand>();
		for (TSEGraph g : getGraphsToLayout()) {
			TSCommand cmd = doLayout(type, g);
			// A null command skips that graph, so the list may be empty.
			if (cmd != null) {
				cmds.add(cmd);
			}
		}
		return cmds;
	}

	/**
	 * @return the layout command of the type for the graph
	 */
	protected abstract TSCommand doLayout(int type, TSEGraph graph);

	public void transmitCommands(List<TSCommand> cmds) {
		for (TSCommand cmd : cmds) {
			// Commands are sent in the order of getGraphsToLayout. The canvas must be set before
			// this is called.
			canvas.getCommandManager().transmit(cmd);
		}
	}

	/**
	 * Action whose work takes a progress monitor.
	 */
	public abstract static class ProgressAction extends Action {

		protected final GraphTSJobAdapter job;

		public ProgressAction(GraphTSJobAdapter job, String text, int style) {
			super(text, style);
			this.job = job;
		}

		public abstract void execute(IProgressMonitor monitor);

		@Override
		public void run() {
			// Without a caller's monitor, the work gets a NullProgressMonitor, so progress and
			// cancellation are ignored.
			execute(new NullProgressMonitor());
		}

		public void dispose() {
		}
	}
}
