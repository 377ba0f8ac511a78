/*
 * Runs and presents the impact program-level graph. The constructor sets the thread's context
 * class loader, creates the mouse hook, and then calls initGraphDetails. That call creates the
 * graph info, filter info, model and exportable content provider, so the hook must already exist.
 * buildComponents installs the hook as the default mouse tool and passes it the analysis, select
 * job, graph info and model. computeResults converts the "input_list" segments into node-id pairs
 * under the "paths" context key. After layout, finalTSGraphOperations initialises the filters over
 * all graph nodes. The menus and toolbar add the edge, icon and variable-level actions to the
 * inherited ones.
 */
package com.ez.graphs.viewer.callgraph.impact.prgLvl;

import com.ez.cobol.callgraph.MainframeMouseActionsHook;
import com.ez.graphs.viewer.callgraph.Activator;
import com.ez.graphs.viewer.callgraph.impact.ImpactComponentBuilderAdapter;
import com.ez.graphs.viewer.callgraph.impact.ImpactGraphFilterInfo;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.graphs.viewer.odb.analysis.inputs.EZSourceImpactPathIdSg;
import com.ez.internal.id.EZEntityID;
import com.ez.internal.utils.Pair;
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
import com.tomsawyer.interactive.swing.overview.TSEOverviewComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISelectionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analysis job for impact program-level analysis.
 * 
 *
 */
public class ImpactPrgLevelGraphAnalysisJob extends AnnotatedGraphJob
{

  private static final Logger L = LoggerFactory.getLogger(ImpactPrgLevelGraphAnalysisJob.class);
  private MainframeMouseActionsHook mouseActionsHook = null;

  protected static final String PATHS = "paths";

  private Action varLvlGraphAction = null;

  /**
   * CTOR
   * 
   * @param id
   *          the analysis id
   */
  public ImpactPrgLevelGraphAnalysisJob(EZEntityID id)
  {
    super(id);

    // The current thread's context class loader becomes the loader of this class, and it stays so
    // after the constructor returns.
    Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
    // The hook is created before initGraphDetails because the content providers built there take
    // it as an argument.
    mouseActionsHook = new ImpactPrgLevelMouseActionsHook(id);

    initGraphDetails();
    addAnnContentProvider(mouseActionsHook);
  }

  @Override
  protected void initGraphDetails()
  {
    // The same filter info object is given to the graph info, so the legend from getLegendControl
    // and the filters set up in finalTSGraphOperations share one instance.
    graphInfo = new ImpactPrgLvlGraphInfo(id);
    graphInfo.setCloseHook(this);

    gfi = new ImpactGraphFilterInfo();
    graphInfo.setGraphFilterInfo(gfi);
    graphModel = new ImpactPrgLevelGraphModel(new AnalysisGraphManager(), analysis);
    ContentProvider icp = new ContentProvider(mouseActionsHook);
    icp.setHasExport(true);
    graphInfo.setContentProvider(icp);
    // The parent's setup runs last, after graphInfo, gfi and graphModel are assigned.
    super.initGraphDetails();
  }

  /**
   * Override the default implementation for building SWT Components to add our mouse actions hook
   * 
   * @param composite
   *          the parent composite where the graph should reside
   */
  @Override
  public void buildComponents(Composite composite)
  {
    super.buildComponents(composite);

    // The hook's tool is registered under the name "mouse" and then looked up by that name to
    // become the default tool.
    canvas.getToolManager().register("mouse", new EZMouseTool(mouseActionsHook));
    canvas.getToolManager().setDefaultTool(canvas.getToolManager().getTool("mouse"));

    mouseActionsHook.setAnalysis(analysis);
    mouseActionsHook.setSelectJob(selectJob);
    mouseActionsHook.setGraphInfo(graphInfo);
    mouseActionsHook.setGraphModel(graphModel);
  }

  @Override
  protected void computeResults(AbstractAnalysisGraphModel graphModel, IProgressMonitor monitor)
  {
    L.debug("impact process level graph - computeResults");
    super.computeResults(graphModel, monitor);
    // The whole 100 units go to processInputs. setWorkRemaining(0) then marks this monitor
    // finished.
    SubMonitor pmonitor = SubMonitor.convert(monitor, 100);
    pmonitor.setTaskName(Messages.getString(ImpactPrgLevelGraphAnalysisJob.class, "collectingData.taskName"));

    processInputs(pmonitor.newChild(100));

    pmonitor.setWorkRemaining(0);
  }

  private void processInputs(IProgressMonitor monitor)
  {
    SubMonitor pmonitor = SubMonitor.convert(monitor, 300);
    pmonitor.setTaskName(Messages.getString(ImpactPrgLevelGraphAnalysisJob.class, "compute.taskName"));

    // The list is the one stored by the analysis's setInputs under "input_list".
    List<EZSourceImpactPathIdSg> inputs = analysis.getContextListValue("input_list");
    List<Pair<Long, Long>> filteredPaths = new ArrayList<Pair<Long, Long>>();
    for (EZSourceImpactPathIdSg sg : inputs)
    {
      // Each segment adds one pair of node ids, in input order, and duplicates are kept.
      filteredPaths.add(sg.getNodeIds());
    }
    analysis.addContextValue(PATHS, filteredPaths);
    pmonitor.setWorkRemaining(0);

  }

  @Override
  protected IStatus finalTSGraphOperations(IProgressMonitor monitor, IStatus result)
  {
    // Half of the 100 units go to the parent's layout. Filter initialisation reports no progress,
    // and the rest is cleared at the end.
    SubMonitor pmonitor = SubMonitor.convert(monitor, 100);
    monitor.setTaskName(Messages.getString(ImpactPrgLevelGraphAnalysisJob.class, "dolayout.taskName"));
    IStatus statusResult = super.finalTSGraphOperations(pmonitor.newChild(50), result);
    if (gfi != null)
    {
      // Copying into a HashSet collapses repeated nodes and drops their order before initFilters
      // receives them.
      Collection<TSGraphMember> allNodes = new HashSet<TSGraphMember>();
      allNodes.addAll(graphModel.getGraph().nodes());
      gfi.initFilters(graphManager, graphModel.getGraph(), canvas, (TSEOverviewComponent) graphInfo.getOverviewComponent(),
                      allNodes);
    }
    pmonitor.setWorkRemaining(0);
    return statusResult;
  }

  @Override
  public void makeGraphActions()
  {
    super.makeGraphActions();
    createEdgesActions();
    createIconActions();
    // The variable-level action exists only after this method has run. getToolBarItems checks it
    // for null, but changeActionsState uses it directly, so that call relies on this method having
    // run first.
    varLvlGraphAction = ((ImpactPrgLevelGraphModel) graphModel).createCustomAction();
    varLvlGraphAction.setEnabled(true);
  }

  @Override
  public List getMenuItems()
  {
    // Edge and icon entries are appended to the list returned by the parent.
    List menus = super.getMenuItems();
    contributeEdgesEntries(menus);
    contributeIconEntries(menus);
    return menus;
  }

  @Override
  public List getToolBarItems()
  {
    // The toolbar order is: separator and variable-level action, edge entries, icon entries,
    // separator, then the parent's default items.
    List defaultTools = super.getToolBarItems();
    List toolbars = new ArrayList();

    if (varLvlGraphAction != null)
    {
      L.debug("add 'var level impact' toolbar action");
      toolbars.add(new Separator());
      toolbars.add(new ActionContributionItem(varLvlGraphAction));
    }

    contributeEdgesEntries(toolbars);
    contributeIconEntries(toolbars);
    toolbars.add(new Separator());
    toolbars.addAll(defaultTools);

    return toolbars;
  }

  @Override
  public void changeActionsState(boolean state)
  {
    super.changeActionsState(state);
    changeEdgesActionsState();
    changeIconsActionsState(state);

    varLvlGraphAction.setEnabled(state);
  }

  /**
   * Graph info for the analysis tab: a lazily created icon, tab text and tooltip built from the
   * input name and project, and a legend tied to the stored filter info.
   */
  class ImpactPrgLvlGraphInfo extends GraphInfoAdapter
  {

    /**
     * This field shadows the job's gfi and is filled through setGraphFilterInfo during
     * initGraphDetails.
     */
    GraphFilterInfo gfi = null;
    String tabName;

    public ImpactPrgLvlGraphInfo(EZEntityID id)
    {
      super(id);
    }

    public Image getImage()
    {
      // The image is created once and then reused from the inherited image field.
      if (image == null)
      {
        image = Activator.getImageDescriptor("icons/impact_graph.png").createImage();
      }
      return image;
    }

    @Override
    public String getText()
    {
      ProjectInfo ezsourcePrj = (ProjectInfo) ImpactPrgLevelGraphAnalysisJob.this.analysis.getContextValue("PROJECT_INFO");
      String inp = (String) ImpactPrgLevelGraphAnalysisJob.this.analysis.getContextValue("inputs name string");
      // Input names longer than 20 characters are cut to 20. A 25-character name becomes its first
      // 17 characters plus "...", while a 20-character name is kept whole.
      if (inp.length() > 20)
      {
        inp = inp.substring(0, 17);
        inp = inp + "...";
      }
      StringBuilder sb = new StringBuilder(inp);
      sb.append(Messages.getString(ImpactPrgLevelGraphAnalysisJob.class, "tab.lbl", new String[] { ezsourcePrj.getName() }));
      tabName = sb.toString();
      return tabName;
    }

    public String getTooltip()
    {
      ProjectInfo ezsourcePrj = (ProjectInfo) ImpactPrgLevelGraphAnalysisJob.this.analysis.getContextValue("PROJECT_INFO");
      // Unlike getText, the tooltip uses the full input name without truncation.
      StringBuilder sb = new StringBuilder((String) ImpactPrgLevelGraphAnalysisJob.this.analysis.getContextValue("inputs name string"));
      sb.append(Messages.getString(ImpactPrgLevelGraphAnalysisJob.class, "tab.lbl", new String[] { ezsourcePrj.getName() }));
      return sb.toString();
    }

    public ISelectionListener getSelectionListener()
    {
      return null;
    }

    public ComponentBuilderInterface getLegendControl()
    {
      // The legend combines the job's legend and model with the filter info held by this object.
      return new ImpactComponentBuilderAdapter(ImpactPrgLevelGraphAnalysisJob.this.legend,
                                               ImpactPrgLevelGraphAnalysisJob.this.graphModel, gfi);
    }

    public boolean hasLegend()
    {
      return true;
    }

    @Override
    public void setGraphFilterInfo(GraphFilterInfo gfi)
    {
      this.gfi = gfi;
    }

    public GraphFilterInfo getGraphFilterInfo()
    {
      return gfi;
    }

  }

}
