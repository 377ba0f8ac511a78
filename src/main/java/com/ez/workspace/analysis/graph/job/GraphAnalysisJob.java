/*
 * Computes an analysis graph in a background job and supplies the actions of its view. A run
 * splits its progress 40/30/30: computeResults fills the model, loadGraph builds its graph, and
 * the structure view gets the model's label-to-nodes map. The default layout is then sent to the
 * canvas for each of the model's graphs, finalTSGraphOperations fits the drawing, and the
 * structure tree is refreshed on the display thread. The graph manager and canvas come from the
 * model through initGraphDetails. The layout, edges and redraw actions share graphManager, canvas
 * and currentLayoutType with the runs.
 */
package com.ez.workspace.analysis.graph.job;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

import com.ez.internal.id.EZEntityID;
import com.ez.mainframe.gui.graphs.ContentProvider;
import com.ez.workspace.analysis.graph.AnalysisGraphManager;
import com.ez.workspace.analysis.graph.gui.EZFitInCanvasCommand;
import com.ez.workspace.analysis.graph.gui.LegendPanel;
import com.ez.workspace.analysis.graph.model.AbstractAnalysisGraphModel;
import com.ez.workspace.analysis.graph.model.GraphFilterInfo;
import com.ez.workspace.analysis.graph.model.GraphInfoAdapter;
import com.ez.workspace.analysis.graph.model.GraphInnerElement;
import com.ez.workspace.analysis.graph.model.StructureContentProvider;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.complexity.TSENestingManager;
import com.tomsawyer.interactive.command.TSCommand;
import com.tomsawyer.interactive.command.editing.TSELayoutCommand;
import com.tomsawyer.interactive.swing.TSSwingCanvas;
import com.tomsawyer.interactive.swing.overview.TSEOverviewComponent;
import com.tomsawyer.service.TSServiceInputData;

/**
 * Job computing and showing an analysis graph. A run computes the results (computeResults), builds the graph
 * of the model (loadGraph), lays it out and ends with finalTSGraphOperations. The graph is shown through
 * buildComponents, with the standard actions (fit, tools, layouts) and the edges, icons and redraw actions the
 * subclasses ask for.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class GraphAnalysisJob extends GraphTSJobAdapter {

	// Must be set by the subclass before a run or buildComponents, which both use it without a
	// null check.
	protected GraphInfoAdapter graphInfo;
	protected GraphFilterInfo gfi;
	// initGraphDetails copies the manager and canvas only when this is non-null; run calls it
	// directly.
	protected AbstractAnalysisGraphModel graphModel;
	protected TSEGraphManager graphManager;
	protected SelectJob selectJob;
	protected LegendPanel legend;

	// Null until makeGraphActions, which buildComponents calls only while fitAction is null;
	// standardActions skips the null ones.
	protected IAction fitAction, select, pan, mzoom, izoom, nedges, hierarchical, symmetric, circular, orthogonal;
	// Created only by createEdgesActions and createIconActions; the contribute and state methods
	// do nothing while they are null. redraw is created on first contribution.
	private IAction straightEdges, curvedEdges, imagesIcons, colorboxIcons, redraw;
	private TreeViewer structureViewer;

	public GraphAnalysisJob(EZEntityID id) {
		super(id);
		// the subclasses build their graph info, filters and model here, and again once their own fields exist
		initGraphDetails();
	}

	/**
	 * Takes the graph manager and canvas of the model built by the subclass.
	 */
	protected void initGraphDetails() {
		// Without a model, graphManager and canvas keep their values; the cast requires the
		// manager's current canvas to be a Swing canvas.
		if (graphModel != null) {
			graphManager = graphModel.getGraphManager();
			canvas = (TSSwingCanvas) graphManager.getCurrentCanvas();
		}
	}

	public AbstractAnalysisGraphModel getGraphModel() {
		return graphModel;
	}

	@Override
	protected IStatus run(IProgressMonitor pmonitor) {
		// Cancellation is checked only after computeResults and after loadGraph; the layout and
		// final steps always run once loading has finished.
		SubMonitor monitor = SubMonitor.convert(pmonitor, 100);
		computeResults(graphModel, monitor.newChild(40));
		if (shouldStop(monitor)) {
			return Status.CANCEL_STATUS;
		}
		graphModel.loadGraph(monitor.newChild(30));
		if (shouldStop(monitor)) {
			return Status.CANCEL_STATUS;
		}
		// Set only after loadGraph, which fills the map this reads.
		graphInfo.setContentProviderInputTree(graphModel.getOutForStructView());
		// getGraphsToLayout returns the model's graphs, an empty list when it has no graph, so
		// nothing is sent then. The type is recorded for Redraw and the edges actions.
		transmitCommands(doLayout(getDefaultLayout()));
		currentLayoutType = getDefaultLayout();
		// The base version ignores the monitor and returns OK_STATUS unchanged.
		IStatus status = finalTSGraphOperations(monitor.newChild(30), Status.OK_STATUS);
		// Does nothing until buildComponents has made the tree.
		refreshComponents();
		return status;
	}

	/**
	 * First step of a run: computes the results the model draws.
	 */
	protected void computeResults(AbstractAnalysisGraphModel model, IProgressMonitor monitor) {
	}

	// Hook for subclasses; the base version reads only the monitor's cancel flag.
	protected boolean shouldStop(IProgressMonitor monitor) {
		return monitor.isCanceled();
	}

	// Also decides which layout radio action starts checked, in the LayoutAction constructor.
	protected int getDefaultLayout() {
		return HIERARCHICAL_LAYOUT;
	}

	@Override
	protected List<TSEGraph> getGraphsToLayout() {
		return graphModel.getGraphs();
	}

	@Override
	protected TSCommand doLayout(int type, TSEGraph graph) {
		// Only an AnalysisGraphManager carries layout input data; any other manager lays out with
		// null input.
		TSServiceInputData inputData = graphManager instanceof AnalysisGraphManager ? ((AnalysisGraphManager) graphManager).inputData : null;
		return new TSELayoutCommand(graph, canvas, inputData, type);
	}

	/**
	 * Operations after the graph has been laid out: fits the drawing in the canvas.
	 * 
	 * @return the status of the run, from the status of the layout
	 */
	protected IStatus finalTSGraphOperations(IProgressMonitor monitor, IStatus layoutResult) {
		// Transmitted after the layout commands of run, so the fit applies to the laid-out
		// drawing.
		canvas.getCommandManager().transmit(new EZFitInCanvasCommand(canvas));
		return layoutResult;
	}

	/**
	 * Builds the view of the graph: its structure tree and legend.
	 */
	public void buildComponents(Composite composite) {
		// Each build replaces any earlier selection job.
		selectJob = new SelectJob();
		// The actions are made once and kept across rebuilds of the view.
		if (fitAction == null) {
			makeGraphActions();
		}
		Composite root = new Composite(composite, SWT.NONE);
		// Two columns: the structure tree on the left, the legend on the right.
		root.setLayout(new GridLayout(2, false));
		List providers = graphInfo.getContentProviders();
		if (providers != null && !providers.isEmpty()) {
			// Only the first provider is used; it must be a StructureContentProvider or the cast
			// throws.
			StructureContentProvider cp = (StructureContentProvider) providers.get(0);
			structureViewer = new TreeViewer(root, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
			structureViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			structureViewer.setContentProvider(cp);
			structureViewer.setLabelProvider(new LabelProvider());
			structureViewer.setInput(graphInfo);
			// Only a GraphInnerElement selection is forwarded, and only when the provider is a
			// ContentProvider; other selections are ignored.
			structureViewer.addSelectionChangedListener(e -> {
				Object sel = ((IStructuredSelection) e.getSelection()).getFirstElement();
				if (sel instanceof GraphInnerElement && cp instanceof ContentProvider) {
					((ContentProvider) cp).select((GraphInnerElement) sel);
				}
			});
		}
		if (graphInfo.hasLegend()) {
			Composite legendPart = graphInfo.getLegendControl().buildComponent(root);
			// The legend fills its height but does not grab width, so extra width goes to the
			// tree.
			legendPart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		}
	}

	private void refreshComponents() {
		// Kept in a local so the queued task still holds the viewer after closing nulls the field.
		// Disposal is checked again inside, since the view can close between scheduling and
		// running.
		TreeViewer viewer = structureViewer;
		if (viewer != null && !viewer.getTree().isDisposed()) {
			viewer.getTree().getDisplay().asyncExec(() -> {
				if (!viewer.getTree().isDisposed()) {
					viewer.refresh();
				}
			});
		}
	}

	// ------------------------------------------------------------------ actions

	/**
	 * Creates the standard actions: fit, the canvas tools and the layouts.
	 */
	public void makeGraphActions() {
		// Does the same fit as finalTSGraphOperations, on demand.
		fitAction = new Action("Fit in window") {
			@Override
			public void run() {
				canvas.getCommandManager().transmit(new EZFitInCanvasCommand(canvas));
			}
		};
		// Tool actions are radio entries; Select starts checked.
		select = new ToolAction("Select");
		select.setChecked(true);
		pan = new ToolAction("Pan");
		mzoom = new ToolAction("Marquee zoom");
		izoom = new ToolAction("Interactive zoom");
		nedges = new ToolAction("Navigate edges");
		hierarchical = new LayoutAction("Hierarchical layout", HIERARCHICAL_LAYOUT);
		symmetric = new LayoutAction("Symmetric layout", SYMMETRIC_LAYOUT);
		circular = new LayoutAction("Circular layout", CIRCULAR_LAYOUT);
		orthogonal = new LayoutAction("Orthogonal layout", ORTHOGONAL_LAYOUT);
	}

	/**
	 * Creates the actions drawing the edges straight or curved.
	 */
	protected void createEdgesActions() {
		// Each sets the manager's "edge style" attribute and lays the graph out again with the
		// current layout; straight starts checked.
		straightEdges = new EdgesAction("Straight edges", "straight");
		curvedEdges = new EdgesAction("Curved edges", "curved");
		straightEdges.setChecked(true);
	}

	/**
	 * Creates the actions drawing the nodes as images or as colour boxes.
	 */
	protected void createIconActions() {
		imagesIcons = new IconsAction("Show images", AbstractAnalysisGraphModel.UI_STYLE_IMAGES);
		colorboxIcons = new IconsAction("Show colour boxes", AbstractAnalysisGraphModel.UI_STYLE_COLORBOX);
		// Checked state follows the model's style; any other style leaves both unchecked.
		imagesIcons.setChecked(graphModel.getUIStyle() == AbstractAnalysisGraphModel.UI_STYLE_IMAGES);
		colorboxIcons.setChecked(graphModel.getUIStyle() == AbstractAnalysisGraphModel.UI_STYLE_COLORBOX);
	}

	// The two entries are added together because createEdgesActions creates both.
	protected void contributeEdgesEntries(List items) {
		if (straightEdges != null) {
			items.add(new ActionContributionItem(straightEdges));
			items.add(new ActionContributionItem(curvedEdges));
		}
	}

	protected void contributeIconEntries(List items) {
		if (imagesIcons != null) {
			items.add(new ActionContributionItem(imagesIcons));
			items.add(new ActionContributionItem(colorboxIcons));
		}
	}

	/**
	 * Adds the action laying the graph out again with the current layout.
	 */
	protected void contributeRedrawEntry(List items) {
		// Made once and reused; each call still adds a new contribution item.
		if (redraw == null) {
			redraw = new Action("Redraw") {
				@Override
				public void run() {
					transmitCommands(doLayout(currentLayoutType));
				}
			};
		}
		items.add(new ActionContributionItem(redraw));
	}

	protected void changeEdgesActionsState() {
		if (straightEdges != null) {
			// Enabled only when the model has a graph with at least one edge.
			boolean hasEdges = graphModel != null && graphModel.getGraph() != null && !graphModel.getGraph().edges().isEmpty();
			straightEdges.setEnabled(hasEdges);
			curvedEdges.setEnabled(hasEdges);
		}
	}

	protected void changeIconsActionsState(boolean state) {
		if (imagesIcons != null) {
			imagesIcons.setEnabled(state);
			colorboxIcons.setEnabled(state);
		}
	}

	private List<IAction> standardActions() {
		List<IAction> l = new ArrayList<IAction>();
		// Fixed order; before makeGraphActions every entry is null and the list is empty.
		for (IAction a : new IAction[] { fitAction, select, pan, mzoom, izoom, nedges, hierarchical, symmetric, circular, orthogonal }) {
			if (a != null) {
				l.add(a);
			}
		}
		return l;
	}

	public List getMenuItems() {
		return standardItems();
	}

	public List getToolBarItems() {
		return standardItems();
	}

	private List standardItems() {
		List items = new ArrayList();
		List<IAction> actions = standardActions();
		for (int i = 0; i < actions.size(); i++) {
			// Separators open the tool group and the layout group. With all actions made: fit,
			// separator, select, pan, mzoom, izoom, nedges, separator, hierarchical, symmetric,
			// circular, orthogonal, which gives 12 items.
			if (actions.get(i) == hierarchical || actions.get(i) == select) {
				items.add(new Separator());
			}
			items.add(new ActionContributionItem(actions.get(i)));
		}
		return items;
	}

	// Covers only the standard actions; the edges and icons actions have their own state methods.
	public void changeActionsState(boolean state) {
		for (IAction a : standardActions()) {
			a.setEnabled(state);
		}
	}

	/**
	 * The graph was closed: releases the model and the selection job.
	 */
	public void closing() {
		// Cancelled and dropped so a later build starts a new one.
		if (selectJob != null) {
			selectJob.cancel();
			selectJob = null;
		}
		if (graphModel != null) {
			// Clears the structure map; graphModel and graphManager stay referenced.
			graphModel.dispose();
		}
		// Dropping the viewer makes refreshComponents do nothing after closing.
		structureViewer = null;
	}

	// ------------------------------------------------------------------ nested types

	/**
	 * Job passing the selected entity to the properties view.
	 */
	public static class SelectJob extends Job {

		/**
		 * Starts empty; run returns OK without reading it.
		 */
		private ISelection selection = StructuredSelection.EMPTY;

		public SelectJob() {
			super("Graph selection");
			// A system job is hidden from the progress views.
			setSystem(true);
		}

		public void setSelection(ISelection selection) {
			this.selection = selection;
		}

		public ISelection getSelection() {
			return selection;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			return Status.OK_STATUS;
		}
	}

	private class ToolAction extends Action {
		ToolAction(String text) {
			super(text, IAction.AS_RADIO_BUTTON);
		}
	}

	private class LayoutAction extends ProgressAction {
		private final int type;

		LayoutAction(String text, int type) {
			super(GraphAnalysisJob.this, text, IAction.AS_RADIO_BUTTON);
			this.type = type;
			// Starts checked when its type is the default layout.
			setChecked(type == getDefaultLayout());
		}

		@Override
		public void execute(IProgressMonitor monitor) {
			// The type is recorded after transmission, so Redraw repeats it.
			transmitCommands(doLayout(type));
			currentLayoutType = type;
		}
	}

	private class EdgesAction extends Action {
		private final String style;

		EdgesAction(String text, String style) {
			super(text, IAction.AS_RADIO_BUTTON);
			this.style = style;
		}

		@Override
		public void run() {
			graphManager.setAttribute("edge style", style);
			transmitCommands(doLayout(currentLayoutType));
		}
	}

	private class IconsAction extends Action {
		private final int uiStyle;

		IconsAction(String text, int uiStyle) {
			super(text, IAction.AS_RADIO_BUTTON);
			this.uiStyle = uiStyle;
		}

		@Override
		public void run() {
			// Runs also when the entry is unchecked; isChecked skips that call, and the style test
			// skips restyling when nothing changes.
			if (isChecked() && graphModel.getUIStyle() != uiStyle) {
				graphModel.setUIStyle(uiStyle);
				graphModel.updateDrawing();
			}
		}
	}

	/**
	 * Expands a collapsed project node.
	 */
	public class ExpandAction extends Action {
		private TSENode nodeToExpand;

		public void setNodeToExpand(TSENode node) {
			this.nodeToExpand = node;
		}

		@Override
		public void run() {
			// A null node or an already expanded node is left as is.
			if (nodeToExpand != null && !nodeToExpand.isExpanded()) {
				TSENestingManager.expand(nodeToExpand);
			}
		}

		public void dispose() {
			nodeToExpand = null;
		}
	}

	/**
	 * Collapses an expanded project node.
	 */
	public class CollapseAction extends Action {
		/**
		 * Only released in dispose; run does not use it.
		 */
		public TSEOverviewComponent overview;
		public TSENode toCollapseNode;

		@Override
		public void run() {
			if (toCollapseNode != null && toCollapseNode.isExpanded()) {
				toCollapseNode.setExpanded(false);
			}
		}

		public void dispose() {
			overview = null;
			toCollapseNode = null;
		}
	}

	/**
	 * Expands all the collapsed nodes of the main display graph.
	 */
	public class ExpandAllAction extends Action {
		@Override
		public void run() {
			// Only the top-level nodes of the main display graph are visited, and only those
			// owning a child graph; nodes in nested graphs stay as they are.
			List<TSENode> nodes = graphManager.getMainDisplayGraph().nodes();
			for (TSENode node : nodes) {
				if (node.getChildGraph() != null && !node.isExpanded()) {
					TSENestingManager.expand(node);
				}
			}
		}

		public void dispose() {
		}
	}

	/**
	 * Collapses all the expanded nodes of the main display graph.
	 */
	public class CollapseAllAction extends ProgressAction {

		public CollapseAllAction() {
			// The inner form binds the action to its enclosing job.
			this(GraphAnalysisJob.this);
		}

		public CollapseAllAction(GraphAnalysisJob job) {
			super(job, "Collapse all", IAction.AS_PUSH_BUTTON);
		}

		@Override
		public void execute(IProgressMonitor monitor) {
			// Same scope as ExpandAllAction: top-level nodes with a child graph.
			List<TSENode> nodes = graphManager.getMainDisplayGraph().nodes();
			for (TSENode node : nodes) {
				if (node.getChildGraph() != null && node.isExpanded()) {
					node.setExpanded(false);
				}
			}
		}
	}
}
