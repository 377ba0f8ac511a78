/*
 * Builds a Tom Sawyer call graph of programs reached across project boundaries through user exits.
 * loadGraph reads a map of exits keyed by target project and a "ue map" from the analysis context,
 * resets the graph, and indexes the non-Eclipse projects by name. For each target project it then
 * opens that project's graph database, collects program record ids with processCFExitsToPrj, and
 * draws them into a per-project child graph. Afterwards it adds edges between projects and
 * annotations. prjInfos and the inherited dbg, env, ezsourcePrj, cg and graph fields carry state
 * between these steps, so drawGraph relies on loadGraph having set the current project's database
 * first.
 */
package com.ez.graphs.viewer.callgraph.cross;

import com.ez.cobol.callgraph.utils.TSGraphUtils;
import com.ez.gdb.core.utils.ConnectionUtils;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.graphs.viewer.callgraph.programcallgraph.ue.UEBasedGraphModel;
import com.ez.graphs.viewer.callgraph.programcallgraph.ue.UserExitsFromPrg;
import com.ez.graphs.viewer.callgraph.programcallgraph.ue.UserExitsToPrj;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.analysis.AbstractSharedAnalysis;
import com.ez.workspace.analysis.graph.AnalysisGraphManager;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.awt.TSESVGImage;
import com.tomsawyer.graphicaldrawing.builder.TSNodeBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrossExtGraphModel extends UEBasedGraphModel {

  /**
   * The copyright string.
   */
  public static final String COPYRIGHT = "\n"
                                         + "\n"
                                         + "Licensed Materials - Property of Acme Software"
                                         + "\n"
                                         + "5737-B16"
                                         + "\n"
                                         + "© Copyright Acme Software 2003, 2018."
                                         + "\n"
                                         + "US Government Users Restricted Rights - Use, duplication or disclosure"
                                         + "\n"
                                         + "restricted by GSA ADP Schedule Contract with Acme Software."
                                         + "\n"
                                         + "\n";

  static private final Logger LOG = LoggerFactory.getLogger(CrossExtGraphModel.class);

  /**
   * Context key for the map from target project name to its UserExitsToPrj, read at the start of
   * loadGraph.
   */
  public static final String UE_BY_PRJ_KEY = "UE_BY_PRJ";

  /**
   * Project name to ProjectInfo for non-Eclipse projects only, so lookups for Eclipse or unknown
   * names return null; filled by loadGraph, read by drawGraph, and set to null by dispose.
   */
  private Map<String, ProjectInfo> prjInfos = new HashMap<String, ProjectInfo>();

  /**
   * Only stores collaborators; nothing is built until loadGraph calls initGraph.
   */
  public CrossExtGraphModel(AnalysisGraphManager graphManager, AbstractSharedAnalysis analysis) {
    this.graphManager = graphManager;
    this.analysis = analysis;
  }

  @Override
  protected void initGraph() {

    super.initGraph();

    // Batik is initialized at most once even though initGraph runs on every load.
    if (!TSESVGImage.isBatikInitialized()) {
      TSESVGImage.initBatik();
    }

    TSNodeBuilder nodeBuilder = graphManager.getNodeBuilder();
    nodeBuilder.setResizability(3);

    // Cleared so a reload does not keep project infos from the previous run.
    prjInfos.clear();

    // A fresh, empty inventory is published on each init, so data from an earlier load is not
    // visible.
    Map<Object, Map<String, Set<TSENode>>> ueOutForGISV = new HashMap<Object, Map<String, Set<TSENode>>>();
    graphManager.setAttribute("ue inventory", ueOutForGISV);

  }

  @SuppressWarnings("unchecked")
  @Override
  public List<TSEGraph> getGraphs() {
    final List<TSEGraph> graphsList = new ArrayList<TSEGraph>();

    final TSEGraph mainGraph = (TSEGraph) graphManager.getMainDisplayGraph();

    // When the "child_graphs" attribute exists, only those graphs are returned and the main
    // display graph is left out.
    final Set<TSEGraph> childGraphs = (Set<TSEGraph>) graphManager.getAttributeValue("child_graphs");
    if (childGraphs != null) {
      graphsList.addAll(childGraphs);
    } else {
      graphsList.add(mainGraph);
    }

    return graphsList;
  }

  @Override
  public void loadGraph(IProgressMonitor pmonitor) {

    // Both maps must be in the context, since their sizes are read right away to size the monitor.
    Map<String, UserExitsToPrj> ueByPrj = (Map<String, UserExitsToPrj>) analysis.getContextValue(UE_BY_PRJ_KEY);
    Map<String, Map<String, UserExitsFromPrg>> ue = (Map<String, Map<String, UserExitsFromPrg>>) analysis.getContextValue("ue map");

    // Work units are 20 plus 10 per entry of both maps; for example, 3 target projects and 2 "ue
    // map" entries give 20 + 10 * 5 = 70.
    SubMonitor monitor = SubMonitor.convert(pmonitor, 20 + 10 * (ueByPrj.size() + ue.size()));
    monitor.setTaskName(Messages.getString(CrossExtGraphModel.class, "loading.graph"));

    // Runs before prjInfos is filled, because initGraph clears it.
    initGraph();
    if (monitor.isCanceled())
      return;

    /**
     * Map found projects with the projectinfo object.
     */
    @SuppressWarnings("unchecked")
    final List<ProjectInfo> prjList = (List<ProjectInfo>) graphManager.getAttributeValue("projects");
    for (ProjectInfo prj : prjList) {
      if (!prj.isEclipse()) {
        final String prjName = prj.getName();
        prjInfos.put(prjName, prj);
      }
    }

    final Set<String> inputs = (Set<String>) analysis.getContextSetValue("input_project_names");
    graphManager.setAttribute("markPrjAsInput", inputs);

    // Cancellation is checked once per target project; a cancel returns with the graph partly
    // drawn.
    for (String prjName : ueByPrj.keySet()) {
      if (monitor.isCanceled())
        return;

      // Released and cleared first so a failed connection cannot leave the previous project's
      // database in use or open.
      ConnectionUtils.releaseGraph(dbg, env);
      dbg = null;
      env = ConnectionUtils.getODBSettings(prjName);
      try {
        dbg = getOrientDbg();
      } catch (Exception e) {
        LOG.warn("no graph database for the project reached by external calls : {} ", prjName);
        continue;
      }

      // May be null when the project is an Eclipse project or is not listed in "projects".
      ezsourcePrj = prjInfos.get(prjName);

      final UserExitsToPrj uePrj = ueByPrj.get(prjName);
      final Set<String> idsSet = new HashSet<String>();
      Set<Integer> prgSids = new HashSet<Integer>();
      Set<String> prgWithoutSid = new HashSet<String>();

      // Fills the three sets; only idsSet is used afterwards here.
      processCFExitsToPrj(prjName, uePrj, idsSet, prgSids, prgWithoutSid);

      // draw graph
      if (!idsSet.isEmpty()) {
        // The child monitor is taken only when ids were found, and setWorkRemaining(0) absorbs the
        // unused units.
        drawGraph(prjName, idsSet, monitor.newChild(10));
      }

      // Runs even when no program ids were collected for this project.
      drawTranToMappedPrg(prjName);

    }

    // draw edges between programs from two different projects
    drawCrossPrjEdges(monitor.newChild(10));

    // With nothing drawn, a single placeholder node is added and the method returns before
    // annotations are searched.
    if (graph.nodes().size() == 0) {
      final TSENode node = (TSENode) graph.addNode();
      node.setName(NO_RESULTS_NODE_LABEL);
      LOG.debug("no results");
      return;
    }

    long time = System.currentTimeMillis();
    findAnnotations(monitor.newChild(10));
    LOG.debug("findAnnotations in {} ms", System.currentTimeMillis() - time);

    monitor.setWorkRemaining(0);
  }

  @Override
  protected Map<String, TSENode> drawGraph(String prjName, final Set<String> prgRids, IProgressMonitor pmonitor) {
    // Allocates 200 units, but none are consumed in this method.
    SubMonitor monitor = SubMonitor.convert(pmonitor, 200);
    monitor.setTaskName(Messages.getString(CrossExtGraphModel.class, "drawing.cg", new String[] { prjName }));

    // Returns null for an empty set, so callers must handle it; loadGraph calls this only with a
    // non-empty set.
    if (prgRids.isEmpty()) {
      return null;
    }

    ezsourcePrj = prjInfos.get(prjName);
    // Sets cg to the project's child graph, creating it if needed.
    cg = TSGraphUtils.getOrCreatePrjChildGraph(graphManager, graph, new EZSourceProjectIDSg(this.ezsourcePrj), true);

    // The per-project node map is created once per child graph, and an existing map is kept.
    if (!cg.hasAttribute("TS nodes per project")) {
      cg.setAttribute("TS nodes per project", new HashMap<String, TSENode>());
    }

    Map<String, TSENode> pNodes = new HashMap<String, TSENode>();
    for (String prgRid : prgRids) {
      // Vertices are looked up by record id in the current dbg, so that dbg must belong to
      // prjName; the result maps each id to its node.
      TSENode node = getOrCreateTSNode(dbg.getVertex(prgRid), null, true, programLevel);
      pNodes.put(prgRid, node);
    }
    return pNodes;
  }

  @Override
  protected boolean isGraphThruPrjs() {
    return true;
  }

  @Override
  public void dispose() {
    // After this, the model cannot be loaded again, because initGraph calls clear on prjInfos.
    this.prjInfos = null;

    super.dispose();
  }
}
