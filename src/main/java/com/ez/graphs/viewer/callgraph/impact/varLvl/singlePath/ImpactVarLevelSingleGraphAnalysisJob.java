/*
 * Runs the single-path field impact graph. The constructor builds the tab info, filter info, graph
 * model and content provider. computeResults takes the edge ids of the first impact input and
 * stores them in the analysis context as "edgesPath". finalTSGraphOperations then initialises the
 * filters from the structure-view nodes. One mouse-actions hook is shared across the whole flow:
 * it is created before initGraphDetails so the content provider can wrap it, and buildComponents
 * later gives it the analysis, select job, graph info and model.
 */
package com.ez.graphs.viewer.callgraph.impact.varLvl.singlePath;

import com.ez.cobol.callgraph.MainframeMouseActionsHook;
import com.ez.graphs.viewer.callgraph.Activator;
import com.ez.graphs.viewer.callgraph.impact.ImpactComponentBuilderAdapter;
import com.ez.graphs.viewer.callgraph.impact.ImpactGraphFilterInfo;
import com.ez.graphs.viewer.callgraph.impact.varLvl.ImpactVarLevelGraphAnalysisJob;
import com.ez.graphs.viewer.callgraph.impact.varLvl.ImpactVarLevelGraphModel;
import com.ez.graphs.viewer.callgraph.impact.varLvl.ImpactVarLevelMouseActionHook;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.graphs.viewer.odb.analysis.inputs.EZSourceImpactEdgesIdSg;
import com.ez.internal.id.EZEntityID;
import com.ez.mainframe.gui.graphs.AnnotatedGraphJob;
import com.ez.mainframe.gui.graphs.ContentProvider;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.analysis.graph.AnalysisGraphManager;
import com.ez.workspace.analysis.graph.gui.ComponentBuilderInterface;
import com.ez.workspace.analysis.graph.model.AbstractAnalysisGraphModel;
import com.ez.workspace.analysis.graph.model.GraphFilterInfo;
import com.ez.workspace.analysis.graph.model.GraphInfoAdapter;
import com.ez.workspace.analysis.graph.mouseHook.EZMouseTool;
import com.tomsawyer.graph.TSGraphMember;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.interactive.command.TSCommand;
import com.tomsawyer.interactive.swing.overview.TSEOverviewComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISelectionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Field impact analysis job: a job which has the responsibility to collect data from inputs and to stock them into a convenient cache
 * 
 */
public class ImpactVarLevelSingleGraphAnalysisJob extends AnnotatedGraphJob {

	private static final Logger L = LoggerFactory.getLogger(ImpactVarLevelGraphAnalysisJob.class);

	/**
	 * This is still null when the constructor starts and must be assigned before initGraphDetails
	 * runs, because that method wraps it in the content provider.
	 */
	private MainframeMouseActionsHook mouseActionsHook = null;

	/**
	 * Tab descriptor for the graph. It reads the outer job's analysis, graph model and legend, and
	 * keeps the filter info that the legend builder receives.
	 */
	class ImpactVarLvlGraphInfo extends GraphInfoAdapter {

		GraphFilterInfo gfi = null;
		String tabName;

		public ImpactVarLvlGraphInfo(EZEntityID id) {
			super(id);

		}

		public Image getImage() {
			// The icon is created once and cached in the inherited image field.
			if (image == null) {
				image = Activator.getImageDescriptor("icons/impact_graph.png").createImage();
			}
			return image;
		}

		@Override
		public String getText() {
			// Both context values must already be in the analysis context, because the input
			// string is dereferenced straight away.
			ProjectInfo ezsourcePrj = (ProjectInfo) analysis.getContextValue("PROJECT_INFO");
			String inp = (String) analysis.getContextValue("inputs name string");
			// Names longer than 20 characters are cut to 17 characters plus "...". For example, a
			// 25-character name becomes 20 characters, while a name of exactly 20 is kept whole.
			if (inp.length() > 20) {
				inp = inp.substring(0, 17);
				inp = inp + "...";
			}
			StringBuilder sb = new StringBuilder(inp);
			sb.append(" ");
			sb.append(Messages.getString(ImpactVarLevelGraphAnalysisJob.class, "tab.lbl", new String[] { ezsourcePrj.getName() }));
			// The label is stored in tabName because getTooltip reuses it rather than rebuilding
			// it.
			tabName = sb.toString();
			return tabName;
		}

		public String getTooltip() {
			// This depends on getText having run first to fill tabName.
			StringBuffer buf = new StringBuffer(tabName);

			return buf.toString();
		}

		public ISelectionListener getSelectionListener() {
			return null;
		}

		public ComponentBuilderInterface getLegendControl() {
			// A new legend builder is created on each call, using the filter info last given to
			// setGraphFilterInfo.
			return new ImpactComponentBuilderAdapter(legend, graphModel, gfi);
		}

		public boolean hasLegend() {
			return true;
		}

		@Override
		public void setGraphFilterInfo(GraphFilterInfo gfi) {
			this.gfi = gfi;
		}

		public GraphFilterInfo getGraphFilterInfo() {
			return gfi;
		}

	}

	public ImpactVarLevelSingleGraphAnalysisJob(EZEntityID id) {
		super(id);
		// The hook has to exist before initGraphDetails, which passes it to the content provider.
		// It is then also registered as an annotation content provider.
		mouseActionsHook = new ImpactVarLevelMouseActionHook(id);
		initGraphDetails();
		addAnnContentProvider(mouseActionsHook);
	}

	@Override
	protected void initGraphDetails() {
		graphInfo = new ImpactVarLvlGraphInfo(id);
		graphInfo.setCloseHook(this);

		// The same filter info object is stored on the job and on the tab info. As a result, the
		// filters initialised later in finalTSGraphOperations are the ones the legend builder
		// sees.
		gfi = new ImpactGraphFilterInfo();
		graphInfo.setGraphFilterInfo(gfi);

		graphModel = new ImpactVarLevelGraphModel(new AnalysisGraphManager(), analysis);
		// The content provider wraps the shared hook and has export enabled.
		ContentProvider icp = new ContentProvider(mouseActionsHook);
		icp.setHasExport(true);
		graphInfo.setContentProvider(icp);

		// The parent initialisation runs last, after graphInfo, gfi and graphModel are set.
		super.initGraphDetails();
	}

	/**
	 * build components, register the mouse tool and configure the mouse actions hook
	 */
	@Override
	public void buildComponents(Composite composite) {
		super.buildComponents(composite);
		// The hook-backed mouse tool is registered under "mouse" and made the default, so canvas
		// mouse events go through the hook.
		this.canvas.getToolManager().register("mouse", new EZMouseTool(mouseActionsHook));
		this.canvas.getToolManager().setDefaultTool(this.canvas.getToolManager().getTool("mouse"));
		// The hook receives its collaborators only here, after the canvas exists.
		mouseActionsHook.setAnalysis(analysis);
		mouseActionsHook.setSelectJob(selectJob);
		mouseActionsHook.setGraphInfo(graphInfo);
		mouseActionsHook.setGraphModel(graphModel);
	}

	/**
	 * compute results: collect the impact edge paths from the inputs
	 */
	@Override
	protected void computeResults(AbstractAnalysisGraphModel graphModel, IProgressMonitor monitor) {
		L.debug("impact variable level single graph - computeResults");
		// The inherited results are computed first. All 100 units of this step then go to
		// processInputs.
		super.computeResults(graphModel, monitor);
		SubMonitor pmonitor = SubMonitor.convert(monitor, 100);
		pmonitor.setTaskName(Messages.getString(ImpactVarLevelGraphAnalysisJob.class, "collectingData.taskName"));

		processInputs(pmonitor.newChild(100));

		pmonitor.setWorkRemaining(0);

	}

	/**
	 * Stores the edge ids of the first input as the "edgesPath" context value.
	 */
	private void processInputs(IProgressMonitor monitor) {
		SubMonitor pmonitor = SubMonitor.convert(monitor, 300);
		pmonitor.setTaskName(Messages.getString(ImpactVarLevelGraphAnalysisJob.class, "compute.taskName"));

		// put the impact edges path in the analysis context
		List<EZSourceImpactEdgesIdSg> inputs = analysis.<List<EZSourceImpactEdgesIdSg>> getContextListValue("input_list");
		// Only the first input is used and any later inputs are ignored. With an empty list, no
		// "edgesPath" value is added.
		Iterator iterator = inputs.iterator();
		if (iterator.hasNext()) {
			EZSourceImpactEdgesIdSg sg = (EZSourceImpactEdgesIdSg) iterator.next();
			analysis.addContextValue("edgesPath", sg.getEdgeIds());

		}

		pmonitor.setWorkRemaining(0);
	}

	/**
	 * do the layout, using the custom h layout
	 */
	@Override
	protected TSCommand doLayout(int type, TSEGraph graph) {
		TSCommand layoutCommand = null;
		switch( type ) {
			// Only the hierarchical layout uses the model's custom command. Every other layout
			// type falls back to the inherited layout.
			case HIERARCHICAL_LAYOUT :
				L.debug("do specific constraints layout");
				layoutCommand = ((ImpactVarLevelGraphModel) graphModel).createCustomHLayoutCommand(graph);
				break;
			default :
				layoutCommand = super.doLayout(type, graph);
		}
		return layoutCommand;
	}

	/**
	 * Runs the default final operations, then initializes the filters with the structure view nodes.
	 */
	@Override
	protected IStatus finalTSGraphOperations(IProgressMonitor monitor, IStatus result) {
		SubMonitor pmonitor = SubMonitor.convert(monitor, 100);

		monitor.setTaskName(Messages.getString(ImpactVarLevelGraphAnalysisJob.class, "dolayout.taskName"));

		// Half of the 100 units go to the inherited final operations. The rest is marked done at
		// the end, whether or not filters are set up.
		IStatus statusResult = super.finalTSGraphOperations(pmonitor.newChild(50), result);

		if (gfi != null) {
			// Nodes from all structure-view sets are merged into one HashSet, so a node that
			// appears in several sets is passed to the filters only once.
			Collection<TSGraphMember> allNodes = new HashSet<TSGraphMember>();
			Collection<Set<TSENode>> nodesSetsList = graphModel.getOutForStructView().values();

			for (Set<TSENode> nodesSet : nodesSetsList) {
				allNodes.addAll(nodesSet);
			}
			gfi.initFilters(graphManager, graphModel.getGraph(), canvas, (TSEOverviewComponent) graphInfo.getOverviewComponent(), allNodes);

		}
		pmonitor.setWorkRemaining(0);

		return statusResult;
	}

	@Override
	public void makeGraphActions() {
		super.makeGraphActions();
		// add the edges actions
		createEdgesActions();
		// create the icon actions
		createIconActions();

	}

	/**
	 * @return the list of items visible for the context menu of the graph
	 */
	@Override
	public List getMenuItems() {
		// Edge and icon entries are appended after the inherited menu entries.
		List menus = super.getMenuItems();
		// list of nodes/edges actions
		contributeEdgesEntries(menus);
		// list of icon actions
		contributeIconEntries(menus);
		return menus;
	}

	/**
	 * @return the list of items visible for the toolbar of the graph
	 */
	@Override
	public List getToolBarItems() {

		List defaultTools = super.getToolBarItems();

		// The toolbar puts the edge and icon entries first, then a separator, then the inherited
		// tools.
		List toolbars = new ArrayList();

		// list of nodes/edges actions
		contributeEdgesEntries(toolbars);

		// list of icon actions
		contributeIconEntries(toolbars);

		toolbars.add(new Separator());
		toolbars.addAll(defaultTools);

		return toolbars;
	}

	/**
	 * modify the state of the edges and icons entries
	 */
	@Override
	public void changeActionsState(boolean state) {
		super.changeActionsState(state);
		// change edge entries state
		changeEdgesActionsState();
		// change icon entries state
		changeIconsActionsState(state);

	}

	private void addFilters(GraphFilterInfo gfi) {
	}

}
