/*
 * Builds and shows a variable-level impact graph in an analysis tab. The constructor creates the
 * mouse hook and then sets up the tab info, filter info, graph model and inventory content
 * provider. buildComponents later wires that hook to the canvas and to the model. During
 * computation, the input restrictions in the analysis context become node-id triplets stored under
 * "paths", and after the final graph operations the filters are initialized over every graph node.
 * Menus and toolbars add edge and icon actions to the inherited ones.
 */
package com.ez.graphs.viewer.callgraph.impact.varLvl;

import com.ez.cobol.callgraph.MainframeMouseActionsHook;
import com.ez.graphs.viewer.callgraph.Activator;
import com.ez.graphs.viewer.callgraph.impact.ImpactComponentBuilderAdapter;
import com.ez.graphs.viewer.callgraph.impact.ImpactGraphFilterInfo;
import com.ez.graphs.viewer.callgraph.impact.InventoryContentProvider;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.graphs.viewer.odb.analysis.inputs.EZSourceImpactPathRestrictionIdSg;
import com.ez.internal.id.EZEntityID;
import com.ez.internal.utils.Triplet;
import com.ez.mainframe.gui.graphs.AnnotatedGraphJob;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.analysis.graph.AnalysisGraphManager;
import com.ez.workspace.analysis.graph.gui.ComponentBuilderInterface;
import com.ez.workspace.analysis.graph.model.AbstractAnalysisGraphModel;
import com.ez.workspace.analysis.graph.model.GraphFilterInfo;
import com.ez.workspace.analysis.graph.model.GraphInfoAdapter;
import com.ez.workspace.analysis.graph.mouseHook.EZMouseTool;
import com.tomsawyer.graph.TSGraphMember;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.interactive.command.TSCommand;
import com.tomsawyer.interactive.swing.overview.TSEOverviewComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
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

public class ImpactVarLevelGraphAnalysisJob extends AnnotatedGraphJob
{
  private static final Logger L = LoggerFactory.getLogger(ImpactVarLevelGraphAnalysisJob.class);
  /**
   * The same hook is handed to the inventory content provider and to the canvas mouse tool, so
   * both act through one object.
   */
  private MainframeMouseActionsHook mouseActionsHook = null;

  public ImpactVarLevelGraphAnalysisJob(EZEntityID id) {
    super(id);
    // The hook must exist before initGraphDetails runs, because that method passes it to the
    // inventory content provider. Swapping these two lines would pass null.
    mouseActionsHook = new ImpactVarLevelMouseActionHook(id);
    this.initGraphDetails();
  }
  
  @Override
  protected void initGraphDetails()
  {
    // The tab info gets the same filter info object that is stored in gfi, so the filters
    // initialized after layout are the ones its legend uses.
    graphInfo = new ImpactVarLvlGraphInfo(id);
    graphInfo.setCloseHook(this);
    gfi = new ImpactGraphFilterInfo();
    graphInfo.setGraphFilterInfo(gfi); 
    graphModel = new ImpactVarLevelGraphModel(new AnalysisGraphManager(), analysis);
    // The direction flag is read from the analysis context under "forward_key" and handed to the
    // content provider.
    Boolean forward = (Boolean)analysis.getContextValue("forward_key");
    InventoryContentProvider icp = new InventoryContentProvider(forward, mouseActionsHook);
    icp.setHasExport(true);
    graphInfo.setContentProvider(icp);
    super.initGraphDetails();
  }
  
  @Override
  public void buildComponents(Composite composite)
  {
    // Comes before the tool registration because the canvas tool manager is used right after.
    super.buildComponents(composite);
    canvas.getToolManager().register("mouse", new EZMouseTool(mouseActionsHook));
    // The hook-backed tool registered as "mouse" becomes the default, so plain canvas interaction
    // goes through mouseActionsHook.
    canvas.getToolManager().setDefaultTool(canvas.getToolManager().getTool("mouse"));
    // The hook's model-based attribute lookup needs graphModel, which it receives here.
    mouseActionsHook.setAnalysis(analysis);
    mouseActionsHook.setSelectJob(selectJob);
    mouseActionsHook.setGraphInfo(graphInfo);
    mouseActionsHook.setGraphModel(graphModel);
  }
  
  @Override
  protected void computeResults(AbstractAnalysisGraphModel graphModel, IProgressMonitor monitor)
  {
    L.debug("impact variable level graph - computeResults");
    super.computeResults(graphModel, monitor);
    // All 100 units of this monitor go to processInputs, and setWorkRemaining(0) then marks
    // anything left as done.
    SubMonitor pmonitor = SubMonitor.convert(monitor, 100);
    pmonitor.setTaskName(Messages.getString(ImpactVarLevelGraphAnalysisJob.class, "collectingData.taskName"));
    processInputs(pmonitor.newChild(100));
    pmonitor.setWorkRemaining(0);
  }
  
  private void processInputs(IProgressMonitor monitor) {
    SubMonitor pmonitor = SubMonitor.convert(monitor, 300);
    pmonitor.setTaskName(Messages.getString(ImpactVarLevelGraphAnalysisJob.class, "compute.taskName"));
    // Each restriction in "input_list" contributes one triplet from getNodeIds, in input order. An
    // empty list stores an empty "paths" list.
    List<EZSourceImpactPathRestrictionIdSg> inputs = analysis.getContextListValue("input_list");
    List<Triplet<Long, Long, Set<List<Long>>>> filteredPaths = new ArrayList<Triplet<Long, Long, Set<List<Long>>>>();
    for (EZSourceImpactPathRestrictionIdSg sg : inputs) {
      filteredPaths.add(sg.getNodeIds());
    }
    // Publishes the collected triplets in the analysis context under "paths".
    analysis.addContextValue("paths", filteredPaths);
    pmonitor.setWorkRemaining(0);
  }
  
  @Override
  protected TSCommand doLayout(int type, TSEGraph graph) {
    TSCommand layoutCommand = null;
    switch (type) {
      // specific constraints layout
      case HIERARCHICAL_LAYOUT:
        L.debug("do specific constraints layout");
        layoutCommand = ((ImpactVarLevelGraphModel)graphModel).createCustomHLayoutCommand(graph);
        break;
      default:
        layoutCommand = super.doLayout(type, graph);
        break;
    }
    return layoutCommand;
  }
  
  @Override
  protected IStatus finalTSGraphOperations(IProgressMonitor monitor, IStatus result)
  {
    // The inherited final operations get 50 of the 100 units, and the remainder is marked done
    // after the filters are set. The task name goes on the original monitor, not the SubMonitor.
    SubMonitor pmonitor = SubMonitor.convert(monitor, 100);
    monitor.setTaskName(Messages.getString(ImpactVarLevelGraphAnalysisJob.class, "dolayout.taskName"));
    IStatus statusResult = super.finalTSGraphOperations(pmonitor.newChild(50), result);    
    
    if (gfi != null) {
      // Runs only when filter info exists. Filters receive a fresh set holding every node of the
      // graph.
      Collection<TSGraphMember> allNodes = new HashSet<TSGraphMember>();
      allNodes.addAll(graphModel.getGraph().nodes());
  
      gfi.initFilters(graphManager, graphModel.getGraph(), canvas,
          (TSEOverviewComponent)graphInfo.getOverviewComponent(), allNodes);
    }
    pmonitor.setWorkRemaining(0);
    return statusResult;
  }
  
  @Override
  public void makeGraphActions() {
    // Creates the edge and icon actions that getMenuItems and getToolBarItems contribute.
    super.makeGraphActions();
    createEdgesActions();
    createIconActions();
  }
  
  @Override
  public List getMenuItems() {
    // Appends edge entries and then icon entries after the inherited menu items.
    List menus = super.getMenuItems();
    contributeEdgesEntries(menus);
    contributeIconEntries(menus);

    return menus;
  }
  
  @Override
  public List getToolBarItems() {
    List defaultTools = super.getToolBarItems();
    // Orders the toolbar as edge entries, icon entries, a separator, and then the inherited tools.
    List toolbars = new ArrayList();
    contributeEdgesEntries(toolbars);
    contributeIconEntries(toolbars);
    toolbars.add(new Separator());
    toolbars.addAll(defaultTools);
    return toolbars;
  }
  
  @Override
  public void changeActionsState(boolean state) {
    // Recomputes the edge action state without the flag, while the icon actions take it.
    super.changeActionsState(state);
    changeEdgesActionsState();
    changeIconsActionsState(state);
  }
  
  /**
   * Describes the tab for this job: image, title, tooltip and legend. Its own gfi field is filled
   * by initGraphDetails with the job's filter info.
   */
  class ImpactVarLvlGraphInfo extends GraphInfoAdapter
  {
    GraphFilterInfo gfi = null;
    String tabName;

    public ImpactVarLvlGraphInfo(EZEntityID id) {
      super(id);
    }

    public Image getImage()
    {
      if (image == null) {
        // Creates the image once and caches it in image.
        image = Activator.getImageDescriptor("icons/impact_graph.png").createImage(); //$NON-NLS-1$
      }

      return image;
    }

    @Override
    public String getText()
    {
      ProjectInfo ezsourcePrj = (ProjectInfo) ImpactVarLevelGraphAnalysisJob.this.analysis.getContextValue("PROJECT_INFO");

      String inp = (String) ImpactVarLevelGraphAnalysisJob.this.analysis.getContextValue("inputs name string");
      // Cuts long input names to 20 characters. For example, a 25-character name keeps its first
      // 17 characters plus "...", giving 17 + 3 = 20.
      if (inp.length() > 20) {
        inp = inp.substring(0, 17);
        inp += "...";
      }
      StringBuilder sb = new StringBuilder(inp);

      // Fills the project name from "PROJECT_INFO" into the "tab.lbl" message and caches the
      // result in tabName for the tooltip.
      sb.append(" ").append(Messages.getString(ImpactVarLevelGraphAnalysisJob.class, "tab.lbl", new String[]{ezsourcePrj.getName()}));
      tabName= sb.toString();
      return tabName;
    }

    public String getTooltip()
    {
      // Returns the title last built by getText, so getText has to run before this.
      StringBuffer buf = new StringBuffer(tabName);
      return buf.toString();
    }

    public ISelectionListener getSelectionListener()
    {

      return null;
    }

    public ComponentBuilderInterface getLegendControl()
    {
      // Builds the legend from the job's legend and model plus this info's filter info.
      return new ImpactComponentBuilderAdapter(ImpactVarLevelGraphAnalysisJob.this.legend,
          ImpactVarLevelGraphAnalysisJob.this.graphModel, gfi);
    }

    public boolean hasLegend()
    {
      return true;
    }
    
    @Override
    public void setGraphFilterInfo(GraphFilterInfo gfi) {
      this.gfi= gfi;
    }
    
    
    public GraphFilterInfo getGraphFilterInfo()
    {
      return gfi;
    }
 
  }
}
