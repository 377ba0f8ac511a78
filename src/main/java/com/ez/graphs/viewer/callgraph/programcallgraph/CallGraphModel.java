/*
 * Draws a mainframe call graph from data that earlier analysis steps leave in the shared context,
 * reading vertices from each project's OrientDB database and adding drawing nodes and edges.
 * loadGraph resets state with initGraph and draws the start project with drawCg. It then either
 * links external calls inside that project (doExtCalls) or, in cross-project mode, follows user
 * exits into other workspace projects round by round (doCgOtherPrj) until a round finds no new
 * caller. The dbg and env fields hold the currently open project database and are reopened per
 * project, so each query step must run while the intended project is open. API catalog inputs add
 * API and service nodes linked to their targets.
 */
package com.ez.graphs.viewer.callgraph.programcallgraph;

import com.ez.cobol.callgraph.CallgraphNodeLegendInfo;
import com.ez.cobol.callgraph.utils.TSGraphUtils;
import com.ez.gdb.core.itf.IODBAdminService;
import com.ez.gdb.core.utils.ConnectionUtils;
import com.ez.graphs.viewer.callgraph.Activator;
import com.ez.graphs.viewer.callgraph.cross.CrossExtGraphModel;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.graphs.viewer.callgraph.programcallgraph.ue.ExtCallLocationType;
import com.ez.graphs.viewer.callgraph.programcallgraph.ue.ExtCallTargetType;
import com.ez.graphs.viewer.callgraph.programcallgraph.ue.Target;
import com.ez.graphs.viewer.callgraph.programcallgraph.ue.UEBasedGraphModel;
import com.ez.graphs.viewer.callgraph.programcallgraph.ue.UserExitsFromPrg;
import com.ez.graphs.viewer.callgraph.programcallgraph.ue.UserExitsToPrj;
import com.ez.graphs.viewer.callgraph.utils.GraphUtils;
import com.ez.graphs.viewer.odb.utils.Utils;
import com.ez.graphs.viewer.utils.GraphsErrorLog;
import com.ez.internal.analysis.config.inputs.CatalogAPIInputType;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.id.EZEntityID;
import com.ez.internal.utils.Pair;
import com.ez.internal.utils.ServiceUtils;
import com.ez.internal.utils.Triplet;
import com.ez.mainframe.data.callgraph.ResourceLink;
import com.ez.mainframe.gui.graphs.GraphRestrictionsLegendInfo;
import com.ez.mainframe.gui.preferences.PreferenceUtils;
import com.ez.mainframe.model.Direction;
import com.ez.mainframe.model.MappingConstants;
import com.ez.mainframe.model.ProgramType;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.mainframe.model.StatementNode;
import com.ez.workspace.analysis.AbstractSharedAnalysis;
import com.ez.workspace.analysis.graph.AnalysisGraphManager;
import com.ez.workspace.analysis.graph.model.IGraphNodeLegendInfo;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;
import com.ez.workspace.utils.LevelObject;
import com.ibm.ez.analysis.api.model.APIRelatedNode;
import com.ibm.ez.analysis.api.model.ApiInterface;
import com.ibm.ez.analysis.api.model.ApiTargetType;
import com.ibm.ez.analysis.api.model.CatalogAPISg;
import com.ibm.ez.analysis.api.model.IAPIFillerService;
import com.ibm.ez.analysis.api.model.Node;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.tinkerpop.blueprints.CloseableIterable;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.impls.orient.OrientBaseGraph;
import com.tinkerpop.blueprints.impls.orient.OrientElement;
import com.tinkerpop.blueprints.impls.orient.OrientVertex;
import com.tomsawyer.graph.TSEdge;
import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.tomsawyer.graphicaldrawing.awt.TSESVGImage;
import com.tomsawyer.graphicaldrawing.builder.TSNodeBuilder;
import com.tomsawyer.graphicaldrawing.ui.simple.TSECurvedEdgeUI;
import com.tomsawyer.util.shared.TSProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Call graph model built on the user-exit model. The first constructor stores a call depth limit
 * that createTransactionContext reads. The second leaves the limit null, meaning unlimited, and
 * takes its inventory map from the graph manager.
 */
@SuppressWarnings("restriction")
public class CallGraphModel extends UEBasedGraphModel {

  public final static String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n" + //$NON-NLS-1$
      "5737-B16\n" + //$NON-NLS-1$
      "© Copyright Example Corp. 2003, 2023.\n" + //$NON-NLS-1$
      "US Government Users Restricted Rights - Use, duplication or disclosure\n" + //$NON-NLS-1$
      "restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; //$NON-NLS-1$

  private static final Logger L = LoggerFactory.getLogger(CallGraphModel.class);

  /**
   * Finds program and transaction call proxies whose key is in the list spliced in for the marker
   * token. The key is name + type (empty when null) + location + location type id, and must match
   * the keys prepareCFExtSources builds. Calling program rids, statements and program sids come
   * back as bracketed list strings in matching index order, and prepareExtSources splits them.
   */
  private static final String ext_prg_tr_query = "select name, type, in('ResourceLink')[0].@class as usageClass, in('ResourceLink').prgRid.asList().asString() as rids, $u.asList().asString() as stmts,$u.in('HasS').sid.asList().asString() as sids\n"
      + " from ExtCFProxy \n" + " let $w = format(\"%s%s%s%d\", name, if (eval(\"type is null\"), \"\", type), location, locationType),\n"
      + " $u = in('ResourceLink').in('Uses') where $w in [@@@@@EZLEGACY@@@@]";

  /**
   * Same result shape as ext_prg_tr_query but over screen proxies. The key is map set (empty when
   * null) + name + location + location type id, matching the screen keys built from BMS and IMS
   * module inputs.
   */
  private static final String ext_scr_query = "select name, type, in('ResourceLink')[0].@class as usageClass, in('ResourceLink').prgRid.asList().asString() as rids, $u.asList().asString() as stmts,$u.in('HasS').sid.asList().asString() as sids\n"
      + " from ExtDAScreenProxy \n" + " let $w = format(\"%s%s%s%d\", if (eval(\"mapSet is null\"), \"\", mapSet), name, location, locationType),\n"
      + " $u = in('ResourceLink').in('Uses') where $w in [@@@@@EZLEGACY@@@@]";

  /**
   * Runs the screen lookup and the program/transaction lookup as two subqueries and unions their
   * rows. Each subquery carries its own marker token, so a single replaceFirst would fill only the
   * first of them.
   */
  private static final String ext_query = "select expand( $ext ) let $scr = (\n" + " select name, type, in('ResourceLink')[0].@class as usageClass, in('ResourceLink').prgRid.asList().asString() as rids, $u.asList().asString() as stmts,$u.in('HasS').sid.asList().asString() as sids\n"
      + " from ExtDAScreenProxy \n" + " let $w = format(\"%s%s%s%d\", if (eval(\"mapSet is null\"), \"\", mapSet), name, location, locationType),\n"
      + " $u = in('ResourceLink').in('Uses') where $w in [@@@@@EZLEGACY@@@@]), \n" + " $pt = ( select name, type, in('ResourceLink')[0].@class as usageClass, in('ResourceLink').prgRid.asList().asString() as rids, $u.asList().asString() as stmts,$u.in('HasS').sid.asList().asString() as sids\n"
      + " from ExtCFProxy \n" + " let $w = format(\"%s%s%s%d\", name, if (eval(\"type is null\"), \"\", type), location, locationType),\n"
      + " $u = in('ResourceLink').in('Uses') where $w in [@@@@@EZLEGACY@@@@]), $ext = UNIONALL( $scr, $pt )";

  /**
   * For each rid appended after from, returns the rid of the vertex it is a proxy for, or its own
   * rid when it has no outgoing ProxyFor edge.
   */
  private static final String rid_query = "select if (eval (\"out('ProxyFor').size()>0\"), out('ProxyFor')[0].@rid, @rid).asString() as rid from ";

  /**
   * For each rid appended, returns class, name, rid, type and the names and rids of mapped
   * transactions. A Program vertex reaches its transactions through its first incoming proxy,
   * while a proxy reaches them directly. Names and rids come back as parallel bracketed list
   * strings.
   */
  private static final String prg_query = "select @class, name, @rid.asString() as prid, type, \n"
      + " if (eval(\"@class='Program'\"), in('ProxyFor')[0].in('TranMapping').name.asString(), in('TranMapping').name.asString()) as tranname, \n"
      + " if (eval(\"@class='Program'\"), in('ProxyFor')[0].in('TranMapping').@rid.asString(), in('TranMapping').@rid.asString()) as tranrid from ";
  /**
   * isims is false only for TranProxy vertices, so any other transaction class counts as IMS.
   */
  private static final String tran_info_query = "select name as tranname, @rid.asString() as tranrid, if(eval('@class=\\'TranProxy\\''), false, true) as isims  from ";

  /**
   * Returns both the proxy vertex and its rid string, so drawPrgCallgraph can look up the edge
   * list by rid and still draw from the vertex.
   */
  private static final String prgs_info_query = "select @rid as proxyV, @rid.asString() as proxyVRid from ";

  /**
   * Forward edge query. For each call edge rid spliced in, it returns the calling statement's rid
   * and type id, the edge rid and both endpoints. Edges whose usage info is not ProgramUsageInfo
   * drop out, and drawPrgCallgraph later skips them as transaction-based calls.
   */
  private static final String call_edges_F_info_query = "select $stmt.@rid.asString() as sRid, $stmt.typeId as typeId, @rid.asString() as eRid, out as o, in as i from @@@@@EZLEGACY@@@@\n"
      + " let $stmt = prgUsage.in('UsesPUI')[0] \n" + " where prgUsage.@class = 'ProgramUsageInfo'";

  /**
   * Backward edge query. It returns only the out endpoint, because drawPrgCallgraph already holds
   * the called proxy.
   */
  private static final String call_edges_B_info_query = "select $stmt.@rid.asString() as sRid, $stmt.typeId as typeId, @rid.asString() as eRid, out as o from @@@@@EZLEGACY@@@@\n"
      + " let $stmt = prgUsage.in('UsesPUI')[0] \n" + " where prgUsage.@class = 'ProgramUsageInfo'";

  /**
   * Attribute under which getOrCreateTSApiNode stores the catalog API input that
   * createApplicableInputType reads back.
   */
  private static final String NEW_ANALYSIS_INPUT_KEY = "analysisInput";

  /**
   * Read through Direction.doForward and Direction.doBackward to decide which expansions and
   * lookups run.
   */
  protected Direction cgDirection;
  /**
   * Null means no limit. createTransactionContext expands callers or callees only when this is
   * null or greater than zero.
   */
  private Integer cgLimitation;
  /**
   * Dedup keys shared across rounds. prepareTargets adds keys of the form location|name|type and
   * prepareExtSources adds project|sid. doCgOtherPrj keeps looping only while a round adds keys
   * here.
   */
  private Set<String> processedExt = new HashSet<>();
  /**
   * True until prepareAllTargets has searched CICS regions once in this run; initGraph sets it
   * back to true.
   */
  private boolean computeRegion = true;
  /**
   * Per target type, maps a pair (region, resource name) to the set of project names that region
   * contains. It is filled once per run and reused by prepareCFExtSources once computeRegion is
   * false.
   */
  private Map<ExtCallTargetType, Map<Pair<String, String>, Set<String>>> allCicsReg = new HashMap<>();

  /**
   * Graph manager attribute that holds the inventory map the second constructor picks up.
   */
  public static final String INVENTORY_MAP_ATTRIBUTE = "outForGISV";
  /**
   * Graph attribute holding the map from level to the nodes placed at that level. drawCg resets it
   * and doCgJobToPgm moves nodes between its lists.
   */
  public final static String TS_LEVEL_MAP = "levelMap";

  /**
   * Exits waiting to be followed, keyed by target project name. doCgOtherPrj replaces this map
   * with the exits found in each round.
   */
  private Map<String, UserExitsToPrj> ueByPrj = new HashMap<>();
  /**
   * Created on first request by createExportAction and cleared by dispose.
   */
  private ExportAction exportAction;
  public static final String PRG_EXCLUDED_KEY = "PROGRAM_EXCLUDED_FROM_GRAPH";

  public CallGraphModel(AnalysisGraphManager graphManager, Direction cgDirection, Integer cgLimitation, AbstractSharedAnalysis analysis) {
    this.graphManager = graphManager;
    this.cgDirection = cgDirection;
    this.cgLimitation = cgLimitation;
    this.analysis = analysis;
  }

  /**
   * Falls back to an empty inventory map, so initGraph can clear it on a single-project run.
   */
  public CallGraphModel(AnalysisGraphManager graphManager, Direction cgDirection, AbstractSharedAnalysis analysis) {
    this.graphManager = graphManager;
    this.cgDirection = cgDirection;
    this.analysis = analysis;
    outForGISV = (Map) graphManager.getAttributeValue(INVENTORY_MAP_ATTRIBUTE);
    if (outForGISV == null) {
      outForGISV = new HashMap<>();
    }
  }

  /**
   * Resets per-run state before a fresh load. Any database handle left open by a previous run is
   * released first, so a reload does not keep it open.
   */
  @Override
  protected void initGraph() {
    super.initGraph();
    if (dbg != null) {
      ConnectionUtils.releaseGraph(dbg, env);
      dbg = null;
      env = null;
    }
    // Removing the child graphs makes getGraphs fall back to the main graph until a cross-project
    // draw registers new ones.
    graphManager.removeAttribute("child_graphs");
    computeRegion = true;
    // Cross-project runs get a fresh user exit inventory on the manager. Single-project runs clear
    // the existing map instead.
    if (GraphUtils.cgToOtherPrj(graphManager)) {
      Map<Object, Map<String, Set<TSENode>>> ueOutForGISV = new HashMap<>();
      graphManager.setAttribute("ue inventory", ueOutForGISV);
    } else if (outForGISV != null) {
      outForGISV.clear();
    }

    // Clearing the dedup keys lets every target and caller be processed again in the new run.
    processedExt.clear();
    edgeTypesSetForLegend.clear();
    restrictionTypesSetForLegend.clear();
    initMapCicsRegion();

    // SVG node images need the renderer initialised before any node uses them.
    if (!TSESVGImage.isBatikInitialized()) {
      TSESVGImage.initBatik();
    }
    TSNodeBuilder nodeBuilder = graphManager.getNodeBuilder();
    nodeBuilder.setResizability(3);
    ueByPrj.clear();
    no_path_legend_entry = false;
  }

  /**
   * Returns the per-project child graphs when a cross-project run has registered them, otherwise a
   * list holding only the main display graph. updateDrawing and dispose iterate this list.
   */
  @Override
  public List<TSEGraph> getGraphs() {
    List<TSEGraph> graphsList = new ArrayList<>();
    TSEGraph mainGraph = (TSEGraph) graphManager.getMainDisplayGraph();
    Set<TSEGraph> childGraphs = (Set<TSEGraph>) graphManager.getAttributeValue("child_graphs");
    if (childGraphs != null) {
      graphsList.addAll(childGraphs);
    } else {
      graphsList.add(mainGraph);
    }
    return graphsList;
  }

  /**
   * Pre-seeds empty maps for files, transactions, programs and BMS, so later lookups by these four
   * types find a map instead of null.
   */
  private void initMapCicsRegion() {
    allCicsReg.clear();
    allCicsReg.put(ExtCallTargetType.FILE, new HashMap<>());
    allCicsReg.put(ExtCallTargetType.TRANSACTION, new HashMap<>());
    allCicsReg.put(ExtCallTargetType.PROGRAM, new HashMap<>());
    allCicsReg.put(ExtCallTargetType.BMS, new HashMap<>());
  }

  /**
   * Entry point for a load. The project comes from the analysis context, and every step after it
   * draws into graph or into the project's child graph.
   */
  @Override
  public void loadGraph(IProgressMonitor pmonitor) {
    // A SubMonitor of 240 units is shared out, with drawCg taking 100 and the cross-project stage
    // another 100.
    SubMonitor monitor = SubMonitor.convert(pmonitor, 240);
    monitor.setTaskName(Messages.getString(CallGraphModel.class, "loading.graph"));
    ezsourcePrj = (ProjectInfo) analysis.getContextValue("PROJECT_INFO");
    EZSourceProjectIDSg prjIdSg = new EZSourceProjectIDSg(ezsourcePrj);
    // A model used inside a cross graph leaves reset, cross-project stages and post-processing to
    // its owner.
    if (!used4Cross) {
      initGraph();
    }
    // Builds the name-to-project-segment map that drawCg, doCgOtherPrj, processCFExtSources and
    // drawGraph look projects up in.
    if (!used4Cross && GraphUtils.cgToOtherPrj(graphManager)) {
      List<ProjectInfo> prjList = (List<ProjectInfo>) graphManager.getAttributeValue("projects");
      Map<String, EZSourceProjectIDSg> prjSgMap = TSGraphUtils.computeAllPrj(prjList);
      graphManager.setAttribute("mf_projects_sgs", prjSgMap);
    } else {
      graph.setAttribute("MAINFRAME_PROJECT_ID_SG", prjIdSg);
    }

    // Fresh user exit map for this load, keyed by source project and then calling program rid.
    // prepareTargets and prepareExtSources fill it; doExtCalls and the cross-edge drawing read it.
    analysis.addContextValue("ue map", new HashMap<String, Map<String, UserExitsFromPrg>>());
    // In cross-project mode the start project's targets and external callers are collected before
    // drawing, so the first round of doCgOtherPrj has work queued in ueByPrj.
    if (GraphUtils.cgToOtherPrj(graphManager) && !used4Cross) {
      String currentPrjName = ezsourcePrj.getName();
      prepareAllTargets(currentPrjName, ueByPrj, monitor.newChild(10));
      prepareCFExtSources(currentPrjName, ueByPrj, true, monitor.newChild(10));
    }
    drawCg(ezsourcePrj.getName(), monitor.newChild(100));

    monitor.setTaskName(Messages.getString(CallGraphModel.class, "loading.graph.ue"));
    // Cross-project mode follows exits into other projects; single-project mode only links the
    // external targets of the current project.
    if (GraphUtils.cgToOtherPrj(graphManager)) {
      if (!used4Cross) {
        doCgOtherPrj(monitor.newChild(100));
        drawCrossPrjEdges(monitor.newChild(20));
      }
    } else {
      doExtCalls(ezsourcePrj.getName());
    }
    finalDraw4API();

    if (!used4Cross) {
      postLoadGraph(monitor.newChild(20));
    }
    // The database handle is released after drawing and the fields are cleared, so a later
    // initGraph does not release it twice.
    ConnectionUtils.releaseGraph(dbg, env);
    dbg = null;
    env = null;
  }

  /**
   * Runs only for API call graphs. For each catalog input, each service (an API's children, or the
   * service itself) gets a placeholder target when drawing never reached its declared target.
   */
  private void finalDraw4API() {
    if (analysis.getContextValue("API_CALLGRAPH") != null) {
      List<EZEntityID> ids = (List<EZEntityID>) analysis.getContextValue("input_list");
      for (EZEntityID id : ids) {
        CatalogAPISg sg = id.getSegment(CatalogAPISg.class);
        if (sg != null) {
          Node n = (Node) sg.getNode();
          switch (n.getType()) {
            case API:
              for (Node serviceNode : n.getChildren()) {
                finalTouch4APIs(serviceNode);
              }
              break;
            case SERVICE:
              finalTouch4APIs(n);
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * draw target node if the target is not found
   * @param n
   */
  private void finalTouch4APIs(Node n) {
    String targetName = (String) n.getInfo().get("target");
    ApiTargetType targetType = n.getTargetType();
    // Nothing is drawn unless the service declares both a target name and a target type.
    if (targetName != null && targetType != null) {
      @SuppressWarnings("unchecked")
      TSENode servTSNode = getOrCreateTSApiNode(graph, n, false);
      boolean found = false;
      @SuppressWarnings("unchecked")
      List<TSEEdge> outs = servTSNode.buildIncidentIntergraphEdgeList(true, true, true, true, true);
      outs.addAll(servTSNode.buildOutEdges());
      for (TSEEdge ed : outs) {
        TSNode targetNode = ed.getTargetNode();
        if (targetNode.getName().equals(targetName)) {
          found = true;
          break;
        }
      }
      if (!found) {
        buildUnreachableAPITargets(servTSNode, targetName, targetType);
      }

    }
  }

  /**
   * Single-project path. Targets of every type are queued into a local map that is then discarded,
   * and the ue map filled on the way drives drawing. Programs are split into COBOL and PL/I and
   * files into read and write, matching how prepareTargets stores them. SQL tables and IMS targets
   * are requested only at application level.
   */
  private void doExtCalls(String prjName) {
    Map<String, UserExitsToPrj> localUEByPrj = new HashMap<>();
    prepareTargets(prjName, ExtCallTargetType.TRANSACTION, localUEByPrj, null);
    prepareTargets(prjName, ExtCallTargetType.IMS_TM, localUEByPrj, null);
    prepareTargets(prjName, ExtCallTargetType.PROGRAM, localUEByPrj, null);
    prepareTargets(prjName, ExtCallTargetType.SQLTABLE, localUEByPrj, null);
    prepareTargets(prjName, ExtCallTargetType.FILE, localUEByPrj, null);
    prepareTargets(prjName, ExtCallTargetType.BMS, localUEByPrj, null);
    prepareTargets(prjName, ExtCallTargetType.IMS_MOD, localUEByPrj, null);
    prepareTargets(prjName, ExtCallTargetType.IMS_SEGMENT, localUEByPrj, null);

    Map<String, Map<String, UserExitsFromPrg>> ue = (Map<String, Map<String, UserExitsFromPrg>>) analysis.getContextValue("ue map");
    for (String sourceprj : ue.keySet()) {
      Map<String, UserExitsFromPrg> vMap = ue.get(sourceprj);
      for (String sourceRid : vMap.keySet()) {
        UserExitsFromPrg uep = vMap.get(sourceRid);
        createTargetAndLink(uep, ExtCallTargetType.PROGRAM_COBOL, ExtCallLocationType.APPLICATION);
        createTargetAndLink(uep, ExtCallTargetType.PROGRAM_COBOL, ExtCallLocationType.CICSREGION);
        createTargetAndLink(uep, ExtCallTargetType.PROGRAM_PLI, ExtCallLocationType.APPLICATION);
        createTargetAndLink(uep, ExtCallTargetType.PROGRAM_PLI, ExtCallLocationType.CICSREGION);
        createTargetAndLink(uep, ExtCallTargetType.TRANSACTION, ExtCallLocationType.APPLICATION);
        createTargetAndLink(uep, ExtCallTargetType.TRANSACTION, ExtCallLocationType.CICSREGION);
        createTargetAndLink(uep, ExtCallTargetType.SQLTABLE, ExtCallLocationType.APPLICATION);
        createTargetAndLink(uep, ExtCallTargetType.FILE_AT_READ, ExtCallLocationType.APPLICATION);
        createTargetAndLink(uep, ExtCallTargetType.FILE_AT_READ, ExtCallLocationType.CICSREGION);
        createTargetAndLink(uep, ExtCallTargetType.FILE_AT_WRITE, ExtCallLocationType.APPLICATION);
        createTargetAndLink(uep, ExtCallTargetType.FILE_AT_WRITE, ExtCallLocationType.CICSREGION);
        createTargetAndLink(uep, ExtCallTargetType.BMS, ExtCallLocationType.APPLICATION);
        createTargetAndLink(uep, ExtCallTargetType.BMS, ExtCallLocationType.CICSREGION);
        createTargetAndLink(uep, ExtCallTargetType.IMS_MOD, ExtCallLocationType.APPLICATION);
        createTargetAndLink(uep, ExtCallTargetType.IMS_SEGMENT, ExtCallLocationType.APPLICATION);
        createTargetAndLink(uep, ExtCallTargetType.IMS_TM, ExtCallLocationType.APPLICATION);
      }
    }
  }

  /**
   * For each target of the given type and location, draws or reuses the external node and links it
   * to the calling program. GraphUtils.computeAccesType picks the edge's direction and type.
   * Program targets pass their program type id so COBOL and PL/I nodes with the same name stay
   * apart.
   */
  private void createTargetAndLink(UserExitsFromPrg uep, ExtCallTargetType targetType, ExtCallLocationType locType) {
    Map<String, Set<Target>> targetsMap = uep.getTgts(targetType, locType);
    if (targetsMap != null) {
      for (String targetLoc : targetsMap.keySet()) {
        Set<Target> targets = targetsMap.get(targetLoc);
        for (Target t : targets) {
          String ltype = locType.getDescription();
          String ttype = targetType.getTSType();
          String pType = null;
          if (targetType.equals(ExtCallTargetType.PROGRAM_COBOL)) {
            pType = String.valueOf(ProgramType.COBOL.getProgramTypeId());
          } else if (targetType.equals(ExtCallTargetType.PROGRAM_PLI)) {
            pType = String.valueOf(ProgramType.PL1.getProgramTypeId());
          }

          TSENode node = getOrCreateExtNode(t.getQName(), targetType.getDescription(), ttype, targetLoc, ltype, pType);
          TSENode sourceNode = uep.getPrgGraphNode();
          // When the calling program has no drawn node, one is built on the spot. If even that
          // fails, the method returns and the remaining targets in this call are not drawn.
          if (sourceNode == null) {
            sourceNode = makeSourceNode(uep, uep.getSourcePrjName(), uep.getPrgRid(), new NullProgressMonitor());
            if (sourceNode == null) {
              L.warn("couldn't find sourcenode for external call {} ", uep.getPrgRid());
              return;
            }
          }
          // Targets sit one level below their caller; a caller at level 4 puts the target at level
          // 5.
          Integer lvl = (Integer) sourceNode.getAttributeValue("level");
          lvl++;
          setLevel(node, true, new LevelObject(lvl, false));
          Triplet<TSENode, TSENode, String> triplet = GraphUtils.computeAccesType(sourceNode, node, targetType);
          makeCallExtEdge(triplet.getFirst(), triplet.getSecond(), t.getStmts(), triplet.getThird());
        }
      }
    }
  }

  /**
   * Draws one project: it picks the child graph, resets or extends the level map and opens the
   * project database. It then draws, in this order, API inputs, screen-to-transaction mappings,
   * forward and backward program calls, transaction mappings, job-to-program edges, resources,
   * generic screen mappings and JCL steps. Program data is removed from the context as it is
   * drawn, so a second call for the same project finds nothing left to redraw.
   */
  private void drawCg(String prjName, SubMonitor pmonitor) {
    SubMonitor monitor = SubMonitor.convert(pmonitor, 400 + 10 * GraphUtils.resourceTypes.size());
    // The main graph is the default target; cross-project runs switch to the project's child graph
    // below.
    cg = graph;
    if (!used4Cross && GraphUtils.cgToOtherPrj(graphManager)) {
      Map<String, EZSourceProjectIDSg> prjMap = (Map<String, EZSourceProjectIDSg>) graphManager.getAttributeValue("mf_projects_sgs");
      EZSourceProjectIDSg prjIdSg = prjMap.get(prjName);
      if (prjIdSg != null) {
        ezsourcePrj = prjIdSg.getProjectInfo();
        if (analysis.getContextValue("API_CALLGRAPH") != null) {
          String startPrj = (String) analysis.getContextValue("input_project_names");
          // In API call graphs the start project's child graph is marked as the input project.
          if (prjName.equals(startPrj)) {
            Set<String> set = new HashSet<>();
            set.add(prjName);
            graphManager.setAttribute("markPrjAsInput", set);
          }
        }
        cg = TSGraphUtils.getOrCreatePrjChildGraph(graphManager, graph, prjIdSg, true);
      } else {
        L.warn("Project {} not found in workspace", prjName);
      }
    }
    Map<LevelObject, List<TSENode>> tsLevels = (Map<LevelObject, List<TSENode>>) cg.getAttributeValue(TS_LEVEL_MAP);
    // Standalone runs start from an empty level map. Cross runs keep the existing map and place
    // programs after its levels: with 6 levels present, pgmLevel and programLevel become 6 and
    // transactionLevel becomes 4.
    if (!used4Cross) {
      if (tsLevels != null) {
        tsLevels.clear();
      } else {
        tsLevels = new HashMap<>();
        cg.setAttribute(TS_LEVEL_MAP, tsLevels);
      }
    } else {
      pgmLevel = new LevelObject(tsLevels.size());
      transactionLevel = new LevelObject(tsLevels.size() - 2, true);
      programLevel = new LevelObject(tsLevels.size(), false);
    }
    Map<String, TSENode> prgRIDs = new HashMap<>();
    cg.setAttribute("PROGRAM_TS_NODES", prgRIDs);
    // Rid-keyed node map shared by every draw into this graph. Later steps, such as JCL and
    // transaction mapping, find program nodes through it.
    Map<String, TSENode> tsNodes = (Map<String, TSENode>) cg.getAttributeValue("TS nodes per project");
    if (tsNodes == null) {
      tsNodes = new HashMap<>();
      cg.setAttribute("TS nodes per project", tsNodes);
    }
    // Opens the database for whatever env holds at this point, so callers must set env to this
    // project first.
    dbg = getOrientDbg();

    // build API part
    String inputPrj = (String) analysis.getContextValue("input_project_names");
    // API and service nodes are drawn only for the start project. Other projects get
    // buildAPI4Project at the end, which links services to targets drawn there.
    boolean isStartProject = prjName.equals(inputPrj);
    if (isStartProject) {
      buildAPIpart(graph, cg);
    }
    drawScreenToMappedPrg();

    // The forward program info is removed from the context as it is read, so it is drawn only
    // once.
    Map<String, List<String>> forwardPrg = (Map<String, List<String>>) analysis
        .removeContextValue(CgBuilder.getKey(prjName, "programs_Info_forward"));
    if (!monitor.isCanceled() && forwardPrg != null) {
      long start = System.currentTimeMillis();
      L.debug("start forward cg ts build");
      drawPrgCallgraph(forwardPrg, true, monitor.newChild(100));
      L.debug("end forward tsBuild in {} ms", (System.currentTimeMillis() - start));
    } else {
      L.debug("calgraph is not forward direction");
    }

    if (monitor.isCanceled()) {
      return;
    }
    monitor.worked(100);

    Map<String, List<String>> backwardPrg = (Map<String, List<String>>) analysis
        .removeContextValue(CgBuilder.getKey(prjName, "programs_Info_backward"));
    if (!monitor.isCanceled() && backwardPrg != null) {
      long start = System.currentTimeMillis();
      L.debug("start backward cg ts build");
      drawPrgCallgraph(backwardPrg, false, monitor.newChild(100));
      L.debug("end backward tsBuild in {} ms", (System.currentTimeMillis() - start));
    } else {
      L.debug("calgraph is not backward direction");
    }
    if (monitor.isCanceled()) {
      return;
    }
    monitor.worked(100);
    //transaction call 
    drawTranToMappedPrg(prjName);
    // Each backward program node is found by proxy rid, falling back to the rid of the program
    // behind the proxy, and then searched for transaction mappings.
    if (!monitor.isCanceled() && backwardPrg != null) {
      for (String proxyVertexRid : backwardPrg.keySet()) {
        TSENode prgNode = tsNodes.get(proxyVertexRid);
        Vertex proxyV = dbg.getVertex(proxyVertexRid);
        if (prgNode == null) {
          String rid = getPrgOrProxyRid(proxyV);
          prgNode = tsNodes.get(rid);
        }
        searchMappBetweenTransactionAndProgram(proxyVertexRid, proxyV, prgNode);
      }
    }

    long time = System.currentTimeMillis();
    // Job-to-program edges are drawn after program calls, because existing program nodes are found
    // through tsNodes and moved to the program level.
    doCgJobToPgm(monitor.newChild(100));
    L.debug("doCgJobToPgm in {} ms", (System.currentTimeMillis() - time));
    if (monitor.isCanceled()) {
      return;
    }

    for (String res : GraphUtils.resourceTypes) {
      time = System.currentTimeMillis();
      buildResources(cg, ezsourcePrj.getName(), res, monitor.newChild(10));
      L.debug("added resources ts nodes {} in {} ms", new Object[] { res, (System.currentTimeMillis() - time) });
      if (monitor.isCanceled()) {
        return;
      }
    }
    // draw generic screen mapping
    drawGenericScrMapping(cg, ezsourcePrj.getName(), monitor.newChild(10));

    time = System.currentTimeMillis();
    doJCLInCg(monitor.newChild(100));
    L.debug("doJCLInCg in {} ms", (System.currentTimeMillis() - time));
    // A run that drew nothing gets a single node labelled NO_RESULTS_NODE_LABEL, and the remaining
    // steps are skipped.
    if (graph.nodes().size() == 0) {
      TSENode node = (TSENode) graph.addNode();
      node.setName(NO_RESULTS_NODE_LABEL);
      L.debug("no results");
      return;
    }
    if (monitor.isCanceled()) {
      return;
    }
    // Projects other than the start project only link already drawn services to targets found in
    // them.
    if (!isStartProject) {
      monitor.setTaskName(Messages.getString(CallGraphModel.class, "api.build"));
      buildAPI4Project(graph, cg);
    }
    prgRIDs = null;
    tsNodes = null;
  }

  /**
   * Consumes the project's generic screen mapping rows of program rid and screen rid. Each screen
   * becomes a resource node beside its program node and gets a mapped-to-program edge. Rows
   * missing either rid are logged and skipped.
   */
  private void drawGenericScrMapping(TSEGraph gr, String prjName, SubMonitor pmonitor) {
    SubMonitor monitor = SubMonitor.convert(pmonitor, 100);
    monitor.setTaskName(Messages.getString(CallGraphModel.class, "loading.scrMapp.graph"));
    List<String[]> mapping = (List<String[]>) analysis.removeContextValue(CgBuilder.getKey(prjName, "generic screen mapp"));
    if (mapping == null) {
      return; // nothing to do
    }
    Map<String, TSENode> tsNodes = (Map<String, TSENode>) gr.getAttributeValue("TS nodes per project");
    for (String[] info : mapping) {
      if (info[0] != null && info[1] != null) {
        String prgId = info[0];
        TSENode prgNode = tsNodes.get(prgId);
        String scrRid = info[1];
        OrientVertex scrV = dbg.getVertex(scrRid);
        TSENode scrNode = addResourceNode(scrV, prgNode, null);
        makeMappedToPrgEdge(scrNode, prgId, ResourceLink.FAKE_STMT_TYPE_FOR_GENERICSCR_TO_MAPPED_PRG_STRING);
      } else {
        L.warn("ignore generic screen mapping, missing scrid {} or prg {}", info[0], info[1]);
      }
    }
  }

  /**
   * Opens the given project's database and draws each resource rid in resMap as a level-1 node,
   * passing the mapped value along. The handle is released in the finally block, leaving dbg and
   * env null for the caller. A missing database is logged and its resources are skipped.
   */
  private void drawExtRes(String prjName, Map<String, String> resMap, SubMonitor pmonitor) {
    SubMonitor monitor = SubMonitor.convert(pmonitor, 10);
    monitor.setTaskName(Messages.getString(CallGraphModel.class, "drawing.cg", new String[] { prjName }));
    if (resMap.isEmpty()) {
      return;
    }
    try {
      env = ConnectionUtils.getODBSettings(prjName);
      dbg = getOrientDbg();
      for (String rRid : resMap.keySet()) {
        getOrCreateTSNode(dbg.getVertex(rRid), resMap.get(rRid), false, new LevelObject(1, true));
      }

    } catch (Exception e) {
      L.warn("no graph database for the project {} ", prjName);
    } finally {
      ConnectionUtils.releaseGraph(dbg, env);
      dbg = null;
      env = null;
    }
  }

  /**
   * Cross-project loop. Each round visits every project with pending exits, computes and draws
   * that project's call graph from the programs and resources those exits reach, and collects the
   * exits it makes in turn into localueByPrj for the next round. The loop ends when a round adds
   * no key to processedExt, so projects that call each other stop once every caller is known.
   */
  private void doCgOtherPrj(SubMonitor pmonitor) {
    SubMonitor monitor = SubMonitor.convert(pmonitor, 130);
    boolean compute = true;
    while (compute) {
      int count = processedExt.size();
      Map<String, UserExitsToPrj> localueByPrj = new HashMap<>();
      for (String prjName : ueByPrj.keySet()) {
        Map<String, EZSourceProjectIDSg> prjMap = (Map<String, EZSourceProjectIDSg>) graphManager.getAttributeValue("mf_projects_sgs");
        EZSourceProjectIDSg prjIdSg = prjMap.get(prjName);
        if (prjIdSg == null) {
          L.debug("skip external call to project {} because is not in workspace", prjName);
          continue;
        }
        // The previous project's handle is released, and dbg and env are reset for each project. A
        // failed connection skips only that project.
        ConnectionUtils.releaseGraph(dbg, env);
        dbg = null;
        env = ConnectionUtils.getODBSettings(prjName);
        try {
          dbg = getOrientDbg();
        } catch (Exception e) {
          L.warn("no graph database for the project {} ", prjName);
          continue;
        }
        UserExitsToPrj uePrj = ueByPrj.get(prjName);
        Set<String> idsSet = new HashSet<>();
        Set<Integer> prgSids = new HashSet<>();
        Set<String> prgWithoutSid = new HashSet<>();

        Map<String, String> resMap = new HashMap<>();

        // Control-flow exits are followed only in forward runs, while data access exits are
        // processed in both directions.
        if (Direction.doForward(cgDirection)) {
          processCFExitsToPrj(prjName, uePrj, idsSet, prgSids, prgWithoutSid);
        }
        processDAExitsToPrj(prjName, uePrj, idsSet, prgSids, prgWithoutSid, resMap);

        // Forward expansion uses the sids found from exits plus the project's queued forward
        // programs. idsSet gathers the rids of both directions for CgBuilder.
        Set<Integer> forw = new HashSet<>();
        forw.addAll(prgSids);
        forw.addAll(uePrj.getPrgForForward());
        idsSet.addAll(uePrj.getPrgRidForForward());

        Set<Integer> back = new HashSet<>();
        back.addAll(uePrj.getPrgForBackward());
        idsSet.addAll(uePrj.getPrgRidForBackward());

        // Projects with nothing to draw are skipped.
        if (!resMap.isEmpty() || !back.isEmpty() || !prgWithoutSid.isEmpty() || !forw.isEmpty()) {
          L.debug("following programs will be sent to callgraph {} and programs without sid {} in project {} ",
              new Object[] { prgSids, prgWithoutSid, prjName });
          // A project reached only through resources skips call graph computation and only has its
          // resources drawn.
          if (!back.isEmpty() || !prgWithoutSid.isEmpty() || !forw.isEmpty()) {
            CgBuilder cgb = new CgBuilder(prjName, dbg, analysis, cgDirection);
            cgb.computeCg(back, forw, prgWithoutSid, idsSet, monitor.newChild(10));
            // Targets of the newly computed programs feed the next round through localueByPrj.
            // External callers are searched only when there was a backward expansion.
            prepareAllTargets(prjName, localueByPrj, monitor.newChild(50));
            if (!back.isEmpty()) {
              prepareCFExtSources(prjName, localueByPrj, false, monitor.newChild(50));
            }
          }
          // drawExtRes runs last, because it releases the database that drawCg just used.
          drawCg(prjName, monitor.newChild(10));
          drawExtRes(prjName, resMap, monitor.newChild(10));
        }
      }

      ueByPrj = localueByPrj;
      // Example: 12 keys before the round and 15 after means another round; 12 and 12 ends the
      // loop.
      compute = processedExt.size() - count > 0;
    }

  }

  /**
   * Finds callers in other projects of this project's programs, transactions and screens. Keys
   * come from the backward programs and, on the first step, from input transactions or screens.
   * Region-qualified keys are added for resources in CICS regions that list this project, and
   * processCFExtSources runs them all. Nothing happens unless the run is backward or a screen call
   * graph.
   */
  private void prepareCFExtSources(String currentPrjName, Map<String, UserExitsToPrj> ueByPrj, boolean isFirstStep, SubMonitor pmonitor) {
    SubMonitor monitor = SubMonitor.convert(pmonitor, 100);
    monitor.setTaskName(Messages.getString(CallGraphModel.class, "start.loading.graph.ue"));
    boolean isScrCg = analysis.getContextValue("SCREEN_CALLGRAPH") != null ? (boolean) analysis.getContextValue("SCREEN_CALLGRAPH") : false;
    if (isScrCg || Direction.doBackward(cgDirection)) {
      Map<String, List<String>> backwardPrg = (Map<String, List<String>>) analysis
          .getContextValue(CgBuilder.getKey(currentPrjName, "programs_Info_backward"));
      dbg = getOrientDbg();

      // extToSearch is null in forward-only runs, which switches off every program and transaction
      // key below. Screen keys have their own set, used only for screen call graphs.
      Set<String> extToSearch = !Direction.doBackward(cgDirection) ? null : new HashSet<String>();
      Set<String> extScrToSearch = isScrCg ? new HashSet<String>() : null;
      boolean foundBMSScr = false;
      Set<String> scrnames = new HashSet<>();
      // Input screens are only considered on the first step, when the context holds the start
      // project's input rids.
      if (isScrCg && isFirstStep) {
        Set<String> scrRids = analysis.getContextSetValue(CgBuilder.getKey(currentPrjName, "input orids as string"));
        String q = String.format("select name as scrname, mapSet, @rid.asString() as scrrid, @class as cls from %s ", scrRids);
        CloseableIterable<OrientElement> res = dbg.command(new OCommandSQL(q)).execute();
        for (OrientElement oe : res) {
          String cls = oe.getProperty("cls");
          if ("BMSProxy".equals(cls) || "IMSModProxy".equals(cls)) {
            String scr = oe.getProperty("scrname");
            String mapset = oe.getProperty("mapSet");
            String key = scr;
            // With a map set the key is the map set joined to the name with no separator, matching
            // ext_scr_query, while the display name uses a dash. Map set M1 and screen S1 give key
            // M1S1 and name M1-S1.
            if (mapset != null && !mapset.isEmpty()) {
              key = mapset.concat(scr);
              scr = mapset.concat("-").concat(scr);
            }
            String scrRid = oe.getProperty("scrrid");

            extScrToSearch.add(key.concat(currentPrjName).concat(String.valueOf(ExtCallLocationType.APPLICATION.getId())));
            scrnames.add(scr);
            addToNamesToRid(currentPrjName, scr, scrRid);
            if ("BMSProxy".equals(cls)) {
              foundBMSScr = true;
            }
          }
        }
      }
      boolean isTranCg = analysis.getContextValue("TRANSACTION_CALLGRAPH") != null ? (boolean) analysis.getContextValue("TRANSACTION_CALLGRAPH") : false;
      boolean foundTran = false;
      boolean foundPrg = false;
      Set<String> trnames = new HashSet<>();
      Map<String, Integer> names = new HashMap<>();
      if (extToSearch != null && isFirstStep && isTranCg) {
        Set<String> tranRids = analysis.getContextSetValue(CgBuilder.getKey(currentPrjName, "input orids as string"));
        CloseableIterable<OrientElement> res = dbg.command(new OCommandSQL(tran_info_query + tranRids)).execute();
        for (OrientElement oe : res) {
          // Only non-IMS transactions go into trnames for CICS region matching, but every
          // transaction gets an application-level key.
          boolean isims = (Boolean) oe.getProperty("isims");
          String trans = oe.getProperty("tranname");
          String transRid = oe.getProperty("tranrid");
          if (!isims) {
            trnames.add(trans);
            foundTran = true;
          }
          extToSearch.add(trans.concat(currentPrjName).concat(String.valueOf(ExtCallLocationType.APPLICATION.getId())));
          addToNamesToRid(currentPrjName, trans, transRid);
        }
      }
      // Backward proxies are first resolved to the vertices they stand for, so prg_query reads
      // real program data.
      if (extToSearch != null && backwardPrg != null) {
        CloseableIterable<OrientElement> res = dbg.command(new OCommandSQL(rid_query + backwardPrg.keySet()))
            .execute();
        Set<String> rids = new HashSet<>();
        for (OrientElement oe : res) {
          rids.add(oe.getProperty("rid"));
        }

        res = dbg.command(new OCommandSQL(prg_query + rids)).execute();

        for (OrientElement oe : res) {
          String name = oe.getProperty("name");
          Integer type = oe.getProperty("type");
          String rid = oe.getProperty("prid");
          foundPrg = true;
          names.put(name, type);
          addToNamesToRid(currentPrjName, name, rid);
          // Key is name + type + project + application location id, matching the format in
          // ext_prg_tr_query.
          extToSearch.add(name + type.toString().concat(currentPrjName).concat(String.valueOf(ExtCallLocationType.APPLICATION.getId())));

          String transStr = oe.getProperty("tranname");
          String transRidStr = oe.getProperty("tranrid");
          // tranname arrives as a bracketed list string such as [T1, T2]; values of two characters
          // or fewer, like [], hold no names. Names and rids are split in parallel, so index i of
          // both arrays is the same transaction.
          if (!transStr.isEmpty() && transStr.length() > 2) {
            String[] tranNames = transStr.substring(1, transStr.length() - 1).split(", ");
            String[] tranRids = transRidStr.substring(1, transRidStr.length() - 1).split(", ");
            for (int i = 0; i < tranNames.length; i++) {
              extToSearch.add(tranNames[i].concat(currentPrjName).concat(String.valueOf(ExtCallLocationType.APPLICATION.getId())));
              trnames.add(tranNames[i]);
              addToNamesToRid(currentPrjName, tranNames[i], tranRids[i]);
              foundTran = true;
            }

          }

        }
      }
      // Only the types that were found get a region map to fill.
      Map<ExtCallTargetType, Map<Pair<String, String>, Set<String>>> cicsReg = new HashMap<>();
      if (foundPrg) {
        cicsReg.put(ExtCallTargetType.PROGRAM, new HashMap<>());
      }
      if (foundTran) {
        cicsReg.put(ExtCallTargetType.TRANSACTION, new HashMap<>());
      }
      if (foundBMSScr) {
        cicsReg.put(ExtCallTargetType.BMS, new HashMap<>());
      }
      // The first search of a run looks up regions for this project only. Otherwise the regions
      // that prepareAllTargets already stored in allCicsReg are reused.
      if (computeRegion) {
        searchCICSRegPerPrj(currentPrjName, cicsReg, monitor.newChild(20));
      } else {
        cicsReg = allCicsReg;
      }
      if (foundPrg) {
        // Blank names are skipped. A program key adds the region as location and the CICS region
        // location id, for example PAY + type + REG1 + region id, and only when that region lists
        // this project.
        for (Pair<String, String> pair : cicsReg.get(ExtCallTargetType.PROGRAM).keySet()) {
          if (pair.getSecond().trim().isEmpty()) {
            continue;
          }
          String prgName = pair.getSecond();
          if (names.keySet().contains(prgName)) {
            if (cicsReg.get(ExtCallTargetType.PROGRAM).get(pair).contains(currentPrjName)) {
              extToSearch.add(
                  prgName.concat(names.get(prgName).toString()).concat(pair.getFirst()).concat(String.valueOf(ExtCallLocationType.CICSREGION.getId())));
            }
          }
        }
      }
      if (foundTran) {
        addResToExt(ExtCallTargetType.TRANSACTION, currentPrjName, extToSearch, trnames, cicsReg);
      }
      if (foundBMSScr) {
        addResToExt(ExtCallTargetType.BMS, currentPrjName, extToSearch, trnames, cicsReg);
      }
      processCFExtSources(currentPrjName, extToSearch, extScrToSearch, ueByPrj, monitor.newChild(80));
    }
  }

  /**
   * Adds the key name + region + CICS region location id for each non-blank resource name in
   * resnames whose region lists the current project. Unlike program keys, no type is included.
   */
  private void addResToExt(ExtCallTargetType ttype, String currentPrjName, Set<String> extToSearch, Set<String> resnames,
      Map<ExtCallTargetType, Map<Pair<String, String>, Set<String>>> cicsReg) {
    for (Pair<String, String> pair : cicsReg.get(ttype).keySet()) {
      if (pair.getSecond().trim().isEmpty()) {
        continue;
      }
      String rName = pair.getSecond();
      if (resnames.contains(rName)) {
        if (cicsReg.get(ttype).get(pair).contains(currentPrjName)) {
          extToSearch.add(rName.concat(pair.getFirst()).concat(String.valueOf(ExtCallLocationType.CICSREGION.getId())));
        }
      }
    }
  }

  /**
   * Runs the keys against every other workspace project's database, each opened as a
   * non-transactional graph in a local variable that shadows the dbg field and released in the
   * finally block. Program and transaction matches become backward expansions for that project;
   * screen matches go backward, forward or both by direction. A missing database is logged and
   * skipped, and other failures are logged and reported without stopping the loop.
   */
  private void processCFExtSources(String currentPrjName, Set<String> extToSearch, Set<String> extScrToSearch, Map<String, UserExitsToPrj> ueByPrj,
      SubMonitor pmonitor) {
    if ((extToSearch == null || extToSearch.isEmpty()) && (extScrToSearch == null || extScrToSearch.isEmpty())) {
      return;
    }
    Map<String, EZSourceProjectIDSg> prjSgMap = (Map<String, EZSourceProjectIDSg>) graphManager.getAttributeValue("mf_projects_sgs");
    // Progress is sized at 100 per workspace project, though each project claims only 1 unit.
    SubMonitor monitor = SubMonitor.convert(pmonitor, 100 * prjSgMap.size());
    for (String prjName : prjSgMap.keySet()) {
      monitor.setTaskName(Messages.getString(CallGraphModel.class, "loading.graph.ue", new String[] { prjName }));
      if (monitor.isCanceled()) {
        break;
      }
      // The current project is skipped, since its own calls are already drawn.
      if (prjName.equals(currentPrjName)) {
    	  continue;
      }
      IODBAdminService service = ServiceUtils.getService(IODBAdminService.class);
      if (service != null) {
        if (!service.hasDatabase(prjName)) {
          L.warn("can't access gdb for project {}", prjName);
          GraphsErrorLog.warn(Messages.getString(CallGraphModel.class, "gdb.not.found", new String[] { prjName }), null);
          continue;
        }
      }

      OrientBaseGraph dbg = null;
      Properties env = ConnectionUtils.getODBSettings(prjName);
      monitor.worked(1);
      try {

        dbg = ConnectionUtils.getNoTxGraph(env);
        if (extToSearch != null) {
          Pair<Set<Integer>, Set<String>> p = prepareExtSources(dbg, currentPrjName, ext_prg_tr_query, extToSearch, prjName);
          if (!p.getFirst().isEmpty()) {
            // The project entry is created on first match, so only projects with callers appear in
            // ueByPrj.
            UserExitsToPrj uep = ueByPrj.get(prjName);
            if (uep == null) {
              uep = new UserExitsToPrj(prjName);
              ueByPrj.put(prjName, uep);
            }
            uep.addPrgForBack(p.getFirst());
            uep.addPrgRidForBack(p.getSecond());
          }
        }
        if (extScrToSearch != null) {
          Pair<Set<Integer>, Set<String>> p = prepareExtSources(dbg, currentPrjName, ext_scr_query, extScrToSearch, prjName);
          if (!p.getFirst().isEmpty()) {
            UserExitsToPrj uep = ueByPrj.get(prjName);
            if (uep == null) {
              uep = new UserExitsToPrj(prjName);
              ueByPrj.put(prjName, uep);
            }
            if (Direction.doBackward(cgDirection)) {
              uep.addPrgForBack(p.getFirst());
              uep.addPrgRidForBack(p.getSecond());
            }
            if (Direction.doForward(cgDirection)) {
              uep.addPrgForForw(p.getFirst());
              uep.addPrgRidForForw(p.getSecond());
            }
          }
        }
      } catch (Exception e) {
        L.error("while accesing graph db for project " + prjName, e);
        GraphsErrorLog.err(e.getMessage(), e);
      } finally {
        if (dbg != null) {
          ConnectionUtils.releaseGraph(dbg, env);
        }
        dbg = null;
      }
    }
  }

  /**
   * For each matched proxy, records on every calling program in prjName a target that points back
   * into currentPrjName, in the shared ue map. Returns the sids and rids of callers not yet seen.
   * processedExt keys them as project|sid, so a caller is expanded only once across rounds.
   */
  private Pair<Set<Integer>, Set<String>> prepareExtSources(OrientBaseGraph dbg, String currentPrjName, String query, Set<String> extToSearch,
      String prjName) {
    // Only the first placeholder is replaced, which is enough for the per-class queries. The keys
    // are quoted as replacement text, so a '$' in a name stays literal.
    query = query.replaceFirst("@@@@@EZLEGACY@@@@", Matcher.quoteReplacement(GraphUtils.splitEntries(extToSearch.toString())));
    CloseableIterable<OrientElement> res;
    res = dbg.command(new OCommandSQL(query)).execute();
    Set<Integer> newsids = new HashSet<>();
    Set<String> newrids = new HashSet<>();
    Pair<Set<Integer>, Set<String>> p = new Pair<>(newsids, newrids);
    for (OrientElement elem : res) {
      String name = elem.getProperty("name");
      String uClass = elem.getProperty("usageClass");
      Integer pType = elem.getProperty("type");

      ExtCallTargetType ttype = GraphUtils.getExtCallType(uClass, null);
      // Program targets are split by program type: the COBOL type id gives PROGRAM_COBOL and any
      // other type gives PROGRAM_PLI.
      if (pType != null && ttype.equals(ExtCallTargetType.PROGRAM)) {
        ttype = ProgramType.COBOL.getProgramTypeId() == pType.intValue() ? ExtCallTargetType.PROGRAM_COBOL : ExtCallTargetType.PROGRAM_PLI;
      }
      String sidsStr = elem.getProperty("sids");
      // The sids, rids and statement lists are parallel; index i of each describes one calling
      // statement. An empty list [] is skipped by the length check.
      if (!sidsStr.isEmpty() && sidsStr.length() > 2) {
        String[] prgSids = sidsStr.substring(1, sidsStr.length() - 1).split(", ");
        String ridsStr = elem.getProperty("rids");
        String[] prgRids = ridsStr.substring(1, ridsStr.length() - 1).split(", ");
        String stmtsStr = elem.getProperty("stmts");
        String[] sRids = stmtsStr.substring(1, stmtsStr.length() - 1).split(", ");
        for (int i = 0; i < prgSids.length; i++) {
          String sid = prgSids[i];
          String rid = prgRids[i];
          String stmt = sRids[i];
          Map<String, Map<String, UserExitsFromPrg>> targetsPerPrj = (Map<String, Map<String, UserExitsFromPrg>>) analysis.getContextValue("ue map");
          Map<String, UserExitsFromPrg> ueprg = targetsPerPrj.get(prjName);
          if (ueprg == null) {
            ueprg = new HashMap<String, UserExitsFromPrg>();
            targetsPerPrj.put(prjName, ueprg);
          }
          UserExitsFromPrg ue = ueprg.get(rid);
          if (ue == null) {
            ue = new UserExitsFromPrg(prjName, rid);
            ueprg.put(rid, ue);
          }
          Target tgt = new Target(name, ttype, currentPrjName, ExtCallLocationType.APPLICATION, null);
          tgt.addStmt(stmt);
          ue.addTarget(tgt);
          // Example key for project B and sid 1234: B|1234.
          String key = prjName.concat("|").concat(sid);
          if (!processedExt.contains(key)) {
            newsids.add(Integer.valueOf(sid));
            newrids.add(rid);
            processedExt.add(key);
          }
        }
      }
    }
    return p;
  }

  /**
   * Collects this project's targets of every type into localUEByPrj and the ue map, with
   * transactions, programs, files and BMS maps also collecting CICS region references. Only when a
   * region reference exists are regions searched, at most once per run, and translated into
   * targets in the projects each region contains.
   */
  private void prepareAllTargets(String currentPrjName, Map<String, UserExitsToPrj> localUEByPrj, SubMonitor monitor) {
    Map<Pair<String, String>, Set<String>> trByCicsReg = new HashMap<>();
    prepareTargets(currentPrjName, ExtCallTargetType.TRANSACTION, localUEByPrj, trByCicsReg);

    prepareTargets(currentPrjName, ExtCallTargetType.IMS_TM, localUEByPrj, null);

    Map<Pair<String, String>, Set<String>> prgByCicsReg = new HashMap<>();
    prepareTargets(currentPrjName, ExtCallTargetType.PROGRAM, localUEByPrj, prgByCicsReg);

    prepareTargets(currentPrjName, ExtCallTargetType.SQLTABLE, localUEByPrj, null);

    Map<Pair<String, String>, Set<String>> fByCicsReg = new HashMap<>();
    prepareTargets(currentPrjName, ExtCallTargetType.FILE, localUEByPrj, fByCicsReg);

    Map<Pair<String, String>, Set<String>> bmsByCicsReg = new HashMap<>();
    prepareTargets(currentPrjName, ExtCallTargetType.BMS, localUEByPrj, bmsByCicsReg);

    prepareTargets(currentPrjName, ExtCallTargetType.IMS_MOD, localUEByPrj, null);

    prepareTargets(currentPrjName, ExtCallTargetType.IMS_SEGMENT, localUEByPrj, null);
    // Without region references there is nothing to translate, and the region search is skipped.
    if (trByCicsReg.isEmpty() && prgByCicsReg.isEmpty() && fByCicsReg.isEmpty() && bmsByCicsReg.isEmpty()) {
      return;
    }
    if (computeRegion) {
      searchCICSRegions(allCicsReg, monitor.newChild(100));
      computeRegion = false;
    }

    if (!allCicsReg.isEmpty()) {
      Map<String, Map<String, UserExitsFromPrg>> ue = (Map<String, Map<String, UserExitsFromPrg>>) analysis.getContextValue("ue map");
      GraphUtils.translateCICSRegToPrj(currentPrjName, ExtCallTargetType.PROGRAM_COBOL, allCicsReg, prgByCicsReg, localUEByPrj, ue);

      GraphUtils.translateCICSRegToPrj(currentPrjName, ExtCallTargetType.PROGRAM_PLI, allCicsReg, prgByCicsReg, localUEByPrj, ue);

      GraphUtils.translateCICSRegToPrj(currentPrjName, ExtCallTargetType.TRANSACTION, allCicsReg, trByCicsReg, localUEByPrj, ue);

      GraphUtils.translateCICSRegToPrj(currentPrjName, ExtCallTargetType.FILE_AT_READ, allCicsReg, fByCicsReg, localUEByPrj, ue);

      GraphUtils.translateCICSRegToPrj(currentPrjName, ExtCallTargetType.FILE_AT_WRITE, allCicsReg, fByCicsReg, localUEByPrj, ue);

      GraphUtils.translateCICSRegToPrj(currentPrjName, ExtCallTargetType.BMS, allCicsReg, bmsByCicsReg, localUEByPrj, ue);

    }
  }

  /**
   * Consumes the rows stored under the project's info attribute for this target type. Columns are
   * read by position: 0 calling program rid, 1 statement rid, 4 target name, 5 location, 6
   * location type id, 7 program type, 9 file read flag, 10 parent. Each row adds a Target to its
   * caller. Application targets are also queued under the target project, once per location, name
   * and type; region targets are recorded only when a region map is given.
   */
  private void prepareTargets(String prjName, ExtCallTargetType ttype, Map<String, UserExitsToPrj> ueByPrj,
      Map<Pair<String, String>, Set<String>> ueByCicsReg) {
    List<String[]> infoPr = (List<String[]>) analysis.removeContextValue(CgBuilder.getKey(prjName, ttype.getInfoAttribute()));
    if (infoPr != null) {
      Map<String, Map<String, UserExitsFromPrg>> ue = (Map<String, Map<String, UserExitsFromPrg>>) analysis.getContextValue("ue map");
      Map<String, UserExitsFromPrg> map = ue.get(prjName);
      if (map == null) {
        map = new HashMap<>();
        ue.put(prjName, map);
      }
      for (String[] info : infoPr) {
        String prgRid = info[0];
        UserExitsFromPrg uec = map.get(prgRid);
        if (uec == null) {
          uec = new UserExitsFromPrg(prjName, prgRid);
          map.put(prgRid, uec);
        }
        if (uec != null) {
          String stmtRid = info[1];
          String tgName = info[4];
          String location = info[5];
          String pType = info[7];
          String parent = info[10];
          ExtCallLocationType locationType = ExtCallLocationType.getLocType(Integer.valueOf(info[6]));
          ExtCallTargetType lttype = ttype;
          // Program rows are split by the type in column 7: the COBOL id gives PROGRAM_COBOL and
          // any other value gives PROGRAM_PLI.
          if (pType != null && ttype.equals(ExtCallTargetType.PROGRAM)) {
            lttype = String.valueOf(ProgramType.COBOL.getProgramTypeId()).equals(pType) ? ExtCallTargetType.PROGRAM_COBOL : ExtCallTargetType.PROGRAM_PLI;
          } else if (ttype.equals(ExtCallTargetType.FILE)) {
            Optional<Integer> bRead = Optional.of(Integer.valueOf(info[9]));
            lttype = GraphUtils.getExtCallType("ExtFileUsageInfo", bRead);
          }
          Target t = new Target(tgName, lttype, location, locationType, parent);
          t.addStmt(stmtRid);
          uec.addTarget(t);
          if (ExtCallLocationType.APPLICATION.equals(locationType)) {
            String extKey = getExtKey(location, tgName, lttype.toString());
            if (!processedExt.contains(extKey)) {
              UserExitsToPrj ueprj = ueByPrj.get(location);
              if (ueprj == null) {
                ueprj = new UserExitsToPrj(location);
                ueByPrj.put(location, ueprj);
              }
              // The qualified name is wrapped in single quotes so the target lists can be spliced
              // into query in-lists.
              ueprj.addTarget(lttype, new StringBuilder("'").append(t.getQName()).append("'").toString());
              processedExt.add(extKey);
            } else {
              L.debug("already processed information for project {}, target {} , targetType {}",
                  new Object[] { location, tgName, locationType.getDescription() });
            }
          } else if (ueByCicsReg != null && ExtCallLocationType.CICSREGION.equals(locationType)) {
            // BMS rows use the parent column as the resource name in the region pair; other types
            // use the target name.
            ueByCicsReg.put(new Pair<>(location, ttype.equals(ExtCallTargetType.BMS) ? parent : tgName), new HashSet<String>());
          } else {
            L.debug("for a program, the location type is not suported {} ", locationType);
          }
        }
      }
    }
  }

  /**
   * Consumes screen proxy rids and draws each at screen level. When a screen has an outgoing
   * IMSModProxyOf vertex with an incoming tranCODE edge, it is linked to that transaction. Only
   * the first vertex of each hop is followed.
   */
  private void drawScreenToMappedPrg() {
    List<String> scrInfo = (List<String>) analysis.removeContextValue("SCR_Info");
    if (scrInfo != null) {
      for (String sRid : scrInfo) {
        Vertex proxy = dbg.getVertex(sRid);
        TSENode resnode = getOrCreateTSNode(proxy, null, false, screenLevel);
        Iterator<Vertex> it = proxy.getVertices(com.tinkerpop.blueprints.Direction.OUT, "IMSModProxyOf").iterator();
        if (it.hasNext()) {
          Vertex mflInfo = it.next();
          Iterator<Vertex> itt = mflInfo.getVertices(com.tinkerpop.blueprints.Direction.IN, "tranCODE").iterator();
          if (itt.hasNext()) {
            Vertex tranProxy = itt.next();
            makeMappedToTranEdge(resnode, tranProxy);
          }
        }
      }
    }
  }

  /**
   * Example: location B, name PAY and type text T give B|PAY|T.
   */
  private String getExtKey(String location, String tgName, String ttype) {
    return location.concat("|").concat(tgName).concat("|").concat(ttype);
  }

  /**
   * For projects other than the start project, links each input service to a node already drawn in
   * this project under the service's target name.
   */
  private void buildAPI4Project(TSEGraph mainGraph, TSEGraph projectGraph) {
    if (analysis.getContextValue("API_CALLGRAPH") != null) {
      List<EZEntityID> ids = (List<EZEntityID>) analysis.getContextValue("input_list");
      List<TSENode> tsNodes = projectGraph.nodes();
      for (EZEntityID id : ids) {
        CatalogAPISg sg = id.getSegment(CatalogAPISg.class);
        if (sg != null) {
          Node n = (Node) sg.getNode();
          switch (n.getType()) {
            case API:
              for (Node serviceNode : n.getChildren()) {
                findTargetOfService(mainGraph, tsNodes, serviceNode);
              }
              break;
            case SERVICE:
              findTargetOfService(mainGraph, tsNodes, n);
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Scans the project's nodes by name; program targets also need the program_type flag. The first
   * match is linked from the service node, which is created or reused in the main graph and
   * flagged as input. Transaction targets never match here.
   */
  private void findTargetOfService(TSEGraph mainGraph, List<TSENode> tsNodes, Node serviceNode) {
    TSENode targetNode = null;
    String targetName = (String) serviceNode.getInfo().get("target");
    ApiTargetType targetType = serviceNode.getTargetType();
    for (TSENode tsNode : tsNodes) {
      if (targetName == null || !targetName.equals(tsNode.getName())) {
        continue;
      }
      if (ApiTargetType.PROGRAM.equals(targetType)) {
        if (Boolean.TRUE.equals(tsNode.getAttributeValue("program_type"))) {
          targetNode = tsNode;
          break;
        }
      } else if (ApiTargetType.TRANSACTION.equals(targetType)) {
        // transactions are not resolved here
      } else if (ApiTargetType.IMS_TRANSACTION.equals(targetType)) {
        L.debug("IMS_TRANSACTION");
      }
    }
    if (targetNode != null) {
      TSENode servNode = getOrCreateTSApiNode(mainGraph, serviceNode, true);
      if (servNode != null) {
        getOrCreateEdge4Target(servNode, targetNode);
      } else {
        L.warn("service node not found for node={}?!", serviceNode);
      }
    }
  }

  /**
   * Draws each catalog input as an API or service node in the main graph. An API input is linked
   * to each of its services; a service input also pulls in, through IAPIFillerService, the APIs
   * that expose it.
   */
  private void buildAPIpart(TSEGraph mainGraph, TSEGraph projectGraph) {
    if (analysis.getContextValue("API_CALLGRAPH") != null) {
      List<EZEntityID> ids = (List<EZEntityID>) analysis.getContextValue("input_list");
      for (EZEntityID id : ids) {
        CatalogAPISg sg = id.getSegment(CatalogAPISg.class);
        if (sg != null) {
          Node n = (Node) sg.getNode();
          @SuppressWarnings("unchecked")
          TSENode node = getOrCreateTSApiNode(mainGraph, n, true);
          if (node != null) {
            if (n.getType().equals(ApiInterface.Type.API)) {
              List<Node> services = n.getChildren();
              if (services != null) {
                for (Node servNode : services) {
                  buildApiServiceNode(mainGraph, projectGraph, node, servNode, false);
                }
              }
            } else if (n.getType().equals(ApiInterface.Type.SERVICE)) {
              buildApiServiceNode(mainGraph, projectGraph, node, n, true);
            }
          }
        }
      }
    }
  }

  /**
   * For a service input, node and the service node share the same key and are one node, so the
   * identity check keeps a self-edge from being drawn.
   */
  private void buildApiServiceNode(TSEGraph mainGraph, TSEGraph projectGraph, TSENode node, Node servNode, boolean withApiNodes) {
    @SuppressWarnings("unchecked")
    TSENode servTSNode = getOrCreateTSApiNode(mainGraph, servNode, false);
    if (servTSNode != null) {
      if (node != servTSNode) {
        getOrCreateEdge(node, servTSNode);
      }
      buildApiTargets(servNode, servTSNode, projectGraph);
      if (withApiNodes) {
        IAPIFillerService service = ServiceUtils.getService(IAPIFillerService.class);
        if (service != null) {
          Collection<Node> apis = service.getAPIs(servNode);
          if (apis != null) {
            for (Node api : apis) {
              @SuppressWarnings("unchecked")
              TSENode apinode = getOrCreateTSApiNode(mainGraph, api, false);
              if (apinode != null) {
                getOrCreateEdge(apinode, servTSNode);
              }
            }
          }
        }
      }
    }
  }

  /**
   * @param prjName
   * @param dbg
   * @param sbInfo - the transaction names to search
   * @param prgBackwardSid - will be filled, the program call to be expanded backward
   * @param prgForwardSid  - will be filled, the program call to be expanded forward
   * @param prgSIDs - will be filled with the programs calling the transactions
   * @param addToInputs - add the transaction rids to the input rids of the project
   */
  protected Set<String> createTransactionContext(String prjName, OrientBaseGraph dbg, StringBuilder sbInfo, Set<Integer> prgBackwardSid,
      Set<Integer> prgForwardSid, Set<Integer> prgSIDs, boolean addToInputs) {

    // Returns, for each transaction proxy whose name is in sbInfo, its rid and the sids of
    // programs whose statements use it with bRead 1 or 2, as a bracketed list string. sbInfo is
    // inserted verbatim, so it must already hold quoted, comma-separated names.
    String query = "select @rid.asString() as trProxyRid, unionall(in('ResourceLink')[bRead = 1],in('ResourceLink')[bRead = 2]).in('Uses').in('HasS').asSet().sid.asString() as prgCalling from Proxy \n"
        + " where (@class= 'TranProxy' or @class= 'IMSTransactionProxy' or @class= 'GenericTranProxy') and name in list(@@@@@EZLEGACY@@@@)"
        .replace("@@@@@EZLEGACY@@@@", sbInfo.toString());

    CloseableIterable<OrientElement> res = dbg.command(new OCommandSQL(query)).execute();
    Set<String> inputORIDs = null;
    Map<String, List<String>> info = new HashMap<String, List<String>>();
    Set<String> startPrgs = new HashSet<>();
    for (OrientElement oe : res) {

      String tRid = oe.getProperty("trProxyRid");
      if (addToInputs) {
        if (inputORIDs == null) {
          inputORIDs = getInputOrids();
        }
        inputORIDs.add(tRid);
      }
      // Every matched transaction is recorded, with a null program list until a forward mapping
      // fills it.
      info.put(tRid, null);
      if (Direction.doBackward(cgDirection) && (cgLimitation == null || cgLimitation > 0)) {
        String prgs = oe.getProperty("prgCalling");
        // Strips the brackets, so [12, 34] yields sids 12 and 34, each added to both backward and
        // caller sets.
        prgs = prgs.substring(1, prgs.length() - 1);
        if (!prgs.isEmpty()) {
          String[] prgSids = prgs.split(",");
          for (String sid : prgSids) {
            prgBackwardSid.add(Integer.valueOf(sid.trim()));
            prgSIDs.add(Integer.valueOf(sid.trim()));
          }
        }
      }
      // Forward runs follow the first TranMapping edge. The mapped proxy's sid is expanded
      // forward, its id is returned as a start program, and the program behind it is recorded as
      // the transaction's mapping.
      if (Direction.doForward(cgDirection) && (cgLimitation == null || cgLimitation > 0)) {
        OrientVertex tRidV = dbg.getVertex(tRid);
        Iterator<Vertex> it = tRidV.getVertices(com.tinkerpop.blueprints.Direction.OUT, "TranMapping").iterator();
        if (it.hasNext()) {
          OrientVertex mappedPrgProxyV = (OrientVertex) it.next();
          Integer prgSid = mappedPrgProxyV.getProperty("sid");
          prgForwardSid.add(prgSid);
          startPrgs.add(mappedPrgProxyV.getId().toString());
          // the transaction to program mapping is saved in the analysis context
          List<String> list = info.get(tRid);
          if (list == null) {
            list = new ArrayList<>();
            info.put(tRid, list);
          }
          list.add(getPrgOrProxyRid(mappedPrgProxyV));
        }
      }
    }
    // Stored under the project's Tran map key for later drawing of transaction-to-program edges.
    analysis.addContextValue(CgBuilder.getKey(prjName, "Tran map"), info);
    return startPrgs;
  }

  /**
   * Returns the input rid set stored in the context for the start project, under the same key
   * prepareCFExtSources reads.
   */
  protected Set<String> getInputOrids() {
    String prjName = (String) analysis.getContextValue("input_project_names");
    return analysis.getContextSetValue(CgBuilder.getKey(prjName, "input orids as string"));
  }

  /**
   * Edge from an API node to its service, tagged with an API-to-service statement node and drawn
   * with a curved edge UI.
   */
  private void getOrCreateEdge(TSENode apiTSNode, TSENode servTSNode) {
    //Edge betweeen api and callable service
    TSEEdge mappedEdge = GraphUtils.getOrCreateEdge(graphManager, apiTSNode, servTSNode, null, ResourceLink.FAKE_STMT_TYPE_FOR_API_TO_SERVICE_STRING);
    StatementNode sn = new StatementNode(ResourceLink.FAKE_STMT_TYPE_FOR_API_TO_SERVICE_STRING);
    mappedEdge.setAttribute("Statement Node_Mainframe", sn);
    TSECurvedEdgeUI eui = new TSECurvedEdgeUI();
    eui.setProperty(new TSProperty("arrowType", 0));
    mappedEdge.setUI(eui);

  }

  /**
   * Looks up the service's program or IMS transaction target by name in the open project database,
   * passing the name as a query parameter. Programs are drawn at level 0, and the service's target
   * name is replaced with the drawn node's name, which finalTouch4APIs and findTargetOfService
   * match on later. IMS transactions are drawn at level -1. CICS transaction targets run no query.
   */
  private void buildApiTargets(Node serv, TSENode servTSNode, TSEGraph projectGraph) {
    String targetName = (String) serv.getInfo().get("target");
    ApiTargetType targetType = serv.getTargetType();
    if (targetName != null && targetType != null) {
      String query = null;
      boolean isIMSTrans = false;
      boolean isPrg = false;
      if (ApiTargetType.PROGRAM.equals(targetType)) {
        query = "select @rid.asString() as rid from ProgramProxy where name = ? ";
        isPrg = true;
      } else if (ApiTargetType.TRANSACTION.equals(targetType)) {
        targetName = null;
      } else if (ApiTargetType.IMS_TRANSACTION.equals(targetType)) {
        query = "select @rid.asString() as rid from IMSTransactionProxy where name = ? ";
        isIMSTrans = true;
      }
      boolean hadResults = false;
      if (query != null) {
        CloseableIterable<OrientElement> res = dbg.command(new OCommandSQL(query)).execute(targetName);
        for (OrientElement oe : res) {
          String targetRid = oe.getProperty("rid");
          TSENode targetNode = null;
          if (isPrg) {
            targetNode = getOrCreateTSNode(dbg.getVertex(targetRid), null, true, new LevelObject(0, false));

            // replace the target with the program name
            serv.getInfo().put("target", targetNode.getName());
          } else if (isIMSTrans) {
            targetNode = getOrCreateTSNode(dbg.getVertex(targetRid), null, false, new LevelObject(-1, true));
          }

          if (targetNode != null) {
            getOrCreateEdge4Target(servTSNode, targetNode);
            hadResults = true;
          }
        }

      }
    }
  }

  /**
   * Draws a node with no database vertex for a target that drawing did not reach. It is styled by
   * class (Program, IMSTransactionProxy or the target type's name), marked as an unreachable API
   * target for the inventory, and placed one level below the service. A service at level -2 puts
   * the target at -1.
   */
  private void buildUnreachableAPITargets(TSENode servTSNode, String targetName, ApiTargetType targetType) {
    L.info("build nodes for targets not in OrientDB");
    if (targetName != null) {
      //prepare main info for target node
      String nodeType = targetType.toString();
      String nodeTypeStr = targetType.toString();
      switch (targetType) {
        case PROGRAM:
          nodeType = "Program";
          break;
        case IMS_TRANSACTION:
          nodeType = "IMSTransactionProxy";
          nodeTypeStr = CallgraphNodeLegendInfo.IMS_TRANSACTION.getLegendLabel();
          break;
        default:
          break;
      }

      //find or create node for target
      TSENode targetNode = getOrCreateNodeNoVertex(targetName, nodeType);
      Utils.setResourceUIStyle(targetNode, nodeType, nodeTypesSetForLegend, false, null);
      setNodeUI(targetNode);
      targetNode.setAttribute("API_CG", NOT_REACHABLE_APITARGETS_INVENTORY_LBL);
      targetNode.setAttribute("API_CG_parent", Boolean.TRUE);

      putEntriesInGISV(graphManager, nodeTypeStr, targetNode);
      targetNode.setTooltipText(targetName);

      Integer lvl = (Integer) servTSNode.getAttributeValue("level");
      lvl++;
      setLevel(targetNode, false, new LevelObject(lvl));

      getOrCreateEdge4Target(servTSNode, targetNode);
    }
  }

  /**
   * Adds the curved service-to-target edge only when no external call edge already joins the two
   * nodes. buildApiTargets, findTargetOfService and buildUnreachableAPITargets can therefore all
   * call it without duplicating the edge.
   */
  private void getOrCreateEdge4Target(TSENode servTSNode, TSENode targetNode) {
    if (!TSGraphUtils.extCallEdgeExists(servTSNode, targetNode)) {
      TSEdge mappedEdge = GraphUtils.getOrCreateEdge(graphManager, servTSNode, targetNode, null, ResourceLink.FAKE_STMT_TYPE_FOR_SERVICE_TO_TARGET_STRING);
      StatementNode sn = new StatementNode(ResourceLink.FAKE_STMT_TYPE_FOR_SERVICE_TO_TARGET_STRING);
      mappedEdge.setAttribute("Statement Node_Mainframe", sn);
      TSECurvedEdgeUI eui = new TSECurvedEdgeUI();
      eui.setLineStyle(3);
      eui.setProperty(new TSProperty("arrowType", 0));
      ((TSEEdge) mappedEdge).setUI(eui);
    }
  }

  /**
   * Keys nodes in the graph's node map as #api + name or #service + name, so an API and a service
   * with the same name get separate nodes, while repeated calls for one entry reuse one node. A
   * new node gets legend style, a properties-view node, an analysis input wrapping the catalog
   * entry, white colour, level -3 for APIs or -2 for services, and an inventory entry.
   */
  private TSENode getOrCreateTSApiNode(TSEGraph gr, ApiInterface n, boolean isInput) {
    Map<String, TSENode> tsNodes = (Map<String, TSENode>) gr.getAttributeValue("TS nodes per project");
    if (tsNodes == null) {
      tsNodes = new HashMap<>();
      gr.setAttribute("TS nodes per project", tsNodes);
    }
    String key = null;
    String vertexClass = null;
    String name = n.getName();

    switch (n.getType()) {
      case API:
        key = "#api".concat(name);
        vertexClass = "api";
        break;
      case SERVICE:
        key = "#service".concat(name);
        vertexClass = "api_service";
        break;
      default:
    }

    TSENode node = null;
    if (!key.isEmpty()) {
      node = tsNodes.get(key);
      if (node == null) {
        node = (TSENode) gr.addNode();
        IGraphNodeLegendInfo info = Utils.setResourceUIStyle(node, vertexClass, nodeTypesSetForLegend, false, ezsourcePrj);
        String lbl = info != null ? info.getLegendLabel() : Utils.getNodeLabel(vertexClass, false);

        node.setAttribute("TS MEMBER TYPE", lbl);
        node.setAttribute("Node_Mainframe", new APIRelatedNode(n));
        node.setAttribute("HAS_PROPERTIES_IN_PROPVIEW", true);

        CatalogAPIInputType apiInpt = new CatalogAPIInputType();
        EZEntityID apiID = new EZEntityID();
        apiID.addSegment(new CatalogAPISg(n));
        apiInpt.setEntID(apiID);
        node.setAttribute(NEW_ANALYSIS_INPUT_KEY, apiInpt);

        node.setAttribute("API_CG", API_TS_INVENTORY_LBL);
        node.setName(name);
        node.setTooltipText(lbl.concat(": ").concat(name));

        if (isInput) {
          node.setAttribute("node is input for callgraph", Boolean.TRUE);
        }
        node.setAttribute("Color", TSEColor.white);
        // Nodes drawn without an image get white label text as well.
        if ("!svg".equals(node.getAttributeValue("uiStyle"))) {
          node.setAttribute("Text_Color", TSEColor.white);
        }
        setNodeUI(node);
        int level = ApiInterface.Type.API.equals(n.getType()) ? -3 : -2;
        setLevel(node, false, new LevelObject(level, true));

        tsNodes.put(key, node);

        putEntriesInGISV(graphManager, lbl, node);
      } else if (isInput) {
        node.setAttribute("node is input for callgraph", Boolean.TRUE);
        setNodeUI(node);
      }
    }
    return node;
  }

  /**
   * When the superclass builds no input type, falls back to the catalog API input stored on API
   * and service nodes.
   */
  @Override
  protected EZObjectType createApplicableInputType(TSNode gNode) {
    EZObjectType objType = super.createApplicableInputType(gNode);
    if (objType == null) {
      // try to create Input Type for xralysis analysis
      Object analysisInput = gNode.getAttributeValue(NEW_ANALYSIS_INPUT_KEY);
      if (analysisInput != null && analysisInput instanceof EZObjectType) {
        objType = (EZObjectType) analysisInput;
      }
    }
    return objType;
  }

  //jcl part

  protected void doJCLInCg(SubMonitor pmonitor) {
    // Consumes rows of program proxy rid and JCL step rid. Each step's job, the first vertex on
    // its incoming Steps edge, is drawn one level below the program node already drawn and linked
    // to it. Steps whose program has no node are logged and skipped.
    SubMonitor monitor = SubMonitor.convert(pmonitor, 100);
    monitor.setTaskName(Messages.getString(CallGraphModel.class, "loading.graph.jcl.res"));
    List<String[]> execSteps = (List<String[]>) analysis.removeContextValue("JCLStep_Info");
    if (execSteps != null) {
      L.debug("add jcl ts nodes");
      Map<String, TSENode> tsNodes = (Map<String, TSENode>) cg.getAttributeValue("TS nodes per project");
      for (String[] jobStep : execSteps) {
        if (monitor.isCanceled()) {
          return;
        }
        String prgProxyRid = jobStep[0];
        String jobStepRid = jobStep[1];
        Vertex jclStepV = dbg.getVertex(jobStepRid);
        Vertex jclJobV = jclStepV.getVertices(com.tinkerpop.blueprints.Direction.IN, "Steps").iterator().next();
        TSENode prgNode = tsNodes.get(prgProxyRid);
        if (prgNode != null) {
          Integer lvl = (Integer) prgNode.getAttributeValue("level");
          lvl++;
          TSENode jobNode = getOrCreateTSNode(jclJobV, null, false, new LevelObject(lvl, true));
          GraphUtils.getOrCreateEdge(graphManager, jobNode, prgNode, jobStepRid, ResourceLink.FAKE_STMT_TYPE_FOR_JCL_TO_PGM_STRING);
        } else {
          L.warn("ts node having prgProxyRid {} not found!", prgProxyRid);
        }
      }
    }
  }

  /**
   * Consumes rows of job rid, step rid, program proxy rid and program rid, drawing each job at job
   * level and marking it as input. A program proxy that already has a node is moved into pgmLevel.
   * Otherwise a program node is drawn from column 3 when present. The job is then linked to the
   * program and, for job call graphs, to the jobs its step invokes.
   */
  private void doCgJobToPgm(SubMonitor pmonitor) {
    SubMonitor monitor = SubMonitor.convert(pmonitor, 100);
    monitor.setTaskName(Messages.getString(CallGraphModel.class, "loading.graph.pgm"));
    List<String[]> execPgms = (List<String[]>) analysis.removeContextValue("JCLPGM_Info");
    if (execPgms != null) {
      L.debug("add jcl to pgm edges");
      Map<String, TSENode> tsNodes = (Map<String, TSENode>) cg.getAttributeValue("TS nodes per project");
      for (String[] jobStep : execPgms) {
        if (monitor.isCanceled()) {
          return;
        }
        Vertex jclJobV = dbg.getVertex(jobStep[0]);
        TSENode jobNode = getOrCreateTSNode(jclJobV, null, false, jobsLevel);
        jobNode.setAttribute("node is input for callgraph", Boolean.TRUE);
        String jobStepRid = jobStep[1];
        String prgProxyId = jobStep[2];
        TSENode prgNode = null;
        if (prgProxyId != null && tsNodes.get(prgProxyId) != null) {
          prgNode = tsNodes.get(prgProxyId);
          // move the program node to the program level
          Integer lvl = (Integer) prgNode.getAttributeValue("level");
          Map<LevelObject, List<TSENode>> tsLevels = (Map<LevelObject, List<TSENode>>) cg.getAttributeValue(TS_LEVEL_MAP);
          if (lvl != null) {
            // The removal relies on LevelObject(lvl, true) finding the list in which the node was
            // placed when it was drawn.
            LevelObject lvlObj = new LevelObject(lvl, true);
            List<TSENode> nodes = tsLevels.get(lvlObj);
            nodes.remove(prgNode);
          }
          List<TSENode> currentLevel = tsLevels.get(pgmLevel);
          if (currentLevel == null) {
            currentLevel = new ArrayList<>();
            tsLevels.put(pgmLevel, currentLevel);
          }
          currentLevel.add(prgNode);
          // The level attribute is updated along with the list, so later steps such as doJCLInCg
          // read the new level.
          prgNode.setAttribute("level", pgmLevel.getLevel());

        } else if (jobStep[3] != null) {
          Vertex jclPgmV = dbg.getVertex(jobStep[3]);
          prgNode = getOrCreateTSNode(jclPgmV, null, true, pgmLevel);
        }
        if (prgNode != null) {
          GraphUtils.getOrCreateEdge(graphManager, jobNode, prgNode, jobStepRid, ResourceLink.FAKE_STMT_TYPE_FOR_JCL_TO_PGM_STRING);
        }
        doInvokedJobs(jobStepRid, jobNode);
      }
    }
  }

  /**
   * Only for job call graphs. Each vertex the step Invokes becomes a job node linked from the
   * invoking job. When an invoked vertex has JCLProxyOf proxies, their ProxyFor jobs are drawn
   * instead, and proxies without a ProxyFor vertex add nothing.
   */
  private void doInvokedJobs(String jobStepRid, TSENode jobNode) {
    boolean isJobCg = analysis.getContextValue("JOB_CALLGRAPH") != null ? (boolean) analysis.getContextValue("JOB_CALLGRAPH") : false;
    if (!isJobCg) {
      return;
    }
    Vertex stepV = dbg.getVertex(jobStepRid);
    Iterator<Vertex> invokedVertexIter = stepV.getVertices(com.tinkerpop.blueprints.Direction.OUT, "Invokes").iterator();
    if (invokedVertexIter == null || !invokedVertexIter.hasNext()) {
      return;
    }
    while (invokedVertexIter.hasNext()) {
      Vertex invokedVertex = invokedVertexIter.next();
      Iterator<Vertex> invokedJclJobProxyIter = invokedVertex.getVertices(com.tinkerpop.blueprints.Direction.OUT, "JCLProxyOf").iterator();
      if (invokedJclJobProxyIter == null || !invokedJclJobProxyIter.hasNext()) {
        TSENode invokedJobNode = getOrCreateTSNode(invokedVertex, null, false, jobsLevel);
        invokedJobNode.setAttribute("node is input for callgraph", Boolean.TRUE);
        GraphUtils.getOrCreateEdge(graphManager, jobNode, invokedJobNode, jobStepRid, ResourceLink.FAKE_STMT_TYPE_FOR_JCL_TO_JCL_STRING);
        continue;
      }
      while (invokedJclJobProxyIter.hasNext()) {
        Vertex jclJobProxyV = invokedJclJobProxyIter.next();
        Iterator<Vertex> jclJobVertexIter = jclJobProxyV.getVertices(com.tinkerpop.blueprints.Direction.OUT, "ProxyFor").iterator();
        if (jclJobVertexIter == null || !jclJobVertexIter.hasNext()) {
          continue;
        }
        while (jclJobVertexIter.hasNext()) {
          Vertex jclJobV = jclJobVertexIter.next();
          TSENode invokedJobNode = getOrCreateTSNode(jclJobV, null, false, jobsLevel);
          invokedJobNode.setAttribute("node is input for callgraph", Boolean.TRUE);
          GraphUtils.getOrCreateEdge(graphManager, jobNode, invokedJobNode, jobStepRid, ResourceLink.FAKE_STMT_TYPE_FOR_JCL_TO_JCL_STRING);
        }
      }

    }

  }

  /**
   * info maps each program proxy rid to its call edge rids in one direction. The caller is drawn
   * at programLevel and each callee two levels away: +2 forward, -2 backward, so 4 becomes 6 or 2.
   * Edges always point from the out vertex to the in vertex. Standard SCL procedures are skipped
   * unless the preference shows them or they have an Ancestor. A proxy with no drawable edge still
   * gets a node.
   */
  protected void drawPrgCallgraph(Map<String, List<String>> info, boolean isForward, IProgressMonitor pmonitor) {
    SubMonitor monitor = SubMonitor.convert(pmonitor, 100);
    boolean showStandardSCLProcs = PreferenceUtils.isShowingSCLProcs();
    // The proxy rids are appended as the list form of the key set.
    String query = prgs_info_query + info.keySet().toString();

    CloseableIterable<OrientElement> res = dbg.command(new OCommandSQL(query).setFetchPlan("in_*:-2 out_*:-2"))
        .execute();
    if (res == null || !res.iterator().hasNext()) {
      return;
    }

    Set<String> edgeRids = new HashSet<>();
    for (String proxyVertexRid : info.keySet()) {
      edgeRids.addAll(info.get(proxyVertexRid));
    }
    // The edge query is built only when some edge rid exists, and the edge data is collected into
    // maps keyed by edge rid.
    if (edgeRids.size() > 0) {
      L.info("program call edges number {}", edgeRids.size());
      query = isForward ? call_edges_F_info_query.replace("@@@@@EZLEGACY@@@@", edgeRids.toString())
          : call_edges_B_info_query.replace("@@@@@EZLEGACY@@@@", edgeRids.toString());
    }
    @SuppressWarnings("unchecked")
    CloseableIterable<OrientElement> resE = dbg.command(new OCommandSQL(query).setFetchPlan("in_*:-2 out_*:-2"))
        .execute();
    Map<String, Pair<Vertex, Vertex>> edgesInfo = new HashMap<>();
    Map<String, Pair<String, String>> edgesStmtInfo = new HashMap<>();
    for (OrientElement oe : resE) {
      String eRid = oe.getProperty("eRid");
      Vertex o = oe.getProperty("o");
      Vertex i = isForward ? (Vertex) oe.getProperty("i") : null;
      String sRid = oe.getProperty("sRid");
      String typeId = oe.getProperty("typeId");

      edgesInfo.put(eRid, new Pair<Vertex, Vertex>(o, i));
      edgesStmtInfo.put(eRid, new Pair<String, String>(sRid, typeId));
    }

    for (OrientElement oe : res) {

      Vertex proxyV = oe.getProperty("proxyV");
      String proxyVertexRid = oe.getProperty("proxyVRid");

      String prgTypeIdString = proxyV.getProperty("type").toString();
      if (prgTypeIdString.equals(MappingConstants.SCL_Procedure_Type_STRING)) {
        if (!toShowStandarProc(proxyV, showStandardSCLProcs)) {
          continue;
        }
      }

      TSENode node = null;

      for (String callEdgeRid : info.get(proxyVertexRid)) {
        if (monitor.isCanceled()) {
          return;
        }
        Vertex proxyVertex2 = null;
        @SuppressWarnings("unchecked")
        Pair<Vertex, Vertex> e = edgesInfo.get(callEdgeRid);

        // Edges missing from the edge query's result were filtered out there as non-program usage,
        // meaning calls through a transaction.
        if (e == null) {
          L.debug("ignore edge {} because it is a program call using transcation", callEdgeRid);
          continue;
        }

        // Forward draws the edge's out vertex as this node and its in vertex as the callee.
        // Backward keeps the proxy as this node and takes the out vertex as the caller.
        if (isForward) {
          if (node == null) {
            node = getOrCreateTSNode(e.getFirst(), null, true, programLevel);
          }
          proxyVertex2 = e.getSecond();
        } else {
          if (node == null) {
            node = getOrCreateTSNode(proxyV, null, true, programLevel);
          }
          proxyVertex2 = e.getFirst();
        }
        Integer lvl = (Integer) node.getAttributeValue("level");
        lvl = isForward ? lvl + 2 : lvl - 2;

        prgTypeIdString = proxyVertex2.getProperty("type").toString();
        if (prgTypeIdString.equals(MappingConstants.SCL_Procedure_Type_STRING)) {
          if (!toShowStandarProc(proxyVertex2, showStandardSCLProcs)) {
            continue;
          }
        }

        if (!shouldNotDrawTSNode(proxyVertex2)) {
          TSENode node2 = getOrCreateTSNode(proxyVertex2, null, true, new LevelObject(lvl, false));
          drawCallEdge(edgesStmtInfo.get(callEdgeRid), node, node2, isForward);
        } else {
          L.debug("do not drow edge since the source ts node is null");
        }
      }
      // A program whose edges were all skipped still gets its own node at programLevel.
      if (node == null) {
        if (!shouldNotDrawTSNode(proxyV)) {
          node = getOrCreateTSNode(proxyV, null, true, programLevel);
        }
      }
    }
    // The no-path legend entry is added only when drawing set the flag; initGraph clears it.
    if (no_path_legend_entry) {
      restrictionTypesSetForLegend.add(GraphRestrictionsLegendInfo.NO_PATH);
    }
  }

  /**
   * Hook for subclasses; here no vertex is excluded.
   */
  protected boolean shouldNotDrawTSNode(Vertex v) {
    return false;
  }

  /**
   * Hides a procedure only when the preference is off, its name is a standard SCL procedure, and
   * it has no outgoing Ancestor edge.
   */
  private boolean toShowStandarProc(Vertex proxyV, boolean showStandardSCLProcs) {
    boolean isSCLChild = false;
    String name = proxyV.getProperty("name");
    Iterator<Vertex> it = proxyV.getVertices(com.tinkerpop.blueprints.Direction.OUT, "Ancestor").iterator();
    if (it.hasNext()) {
      isSCLChild = true;
    }
    if (!showStandardSCLProcs && com.ez.mainframe.data.utils.Utils.isSCLStandardProcedure(name) && !isSCLChild) {
      return false;
    }
    return true;
  }

  /**
   * Cross-project hook. It returns the node map of the project's child graph, creating the child
   * graph when needed, and returns null when there are no program rids. It draws nothing itself.
   */
  @SuppressWarnings("unchecked")
  @Override
  protected Map<String, TSENode> drawGraph(String prjName, Set<String> prgRids, IProgressMonitor pmonitor) {
    SubMonitor monitor = SubMonitor.convert(pmonitor, 200);
    monitor.setTaskName(Messages.getString(CrossExtGraphModel.class, "drawing.cg", new String[] { prjName }));
    if (prgRids.isEmpty()) {
      return null;
    }

    Map<String, EZSourceProjectIDSg> prjMap = (Map<String, EZSourceProjectIDSg>) graphManager.getAttributeValue("mf_projects_sgs");
    EZSourceProjectIDSg prjIdSg = prjMap.get(prjName);
    cg = TSGraphUtils.getOrCreatePrjChildGraph(graphManager, graph, prjIdSg, true);

    return (Map<String, TSENode>) cg.getAttributeValue("TS nodes per project");
  }

  /**
   * Forward edges go from node1 to node2 and backward edges from node2 to node1, so the edge
   * points from caller to callee. info supplies the statement rid and type id.
   */
  private void drawCallEdge(Pair<String, String> info, TSENode node1, TSENode node2, boolean isForward) {
    TSENode to = isForward ? node2 : null;
    TSENode from = isForward ? null : node2;
    if (isForward) {
      from = node1;
    } else {
      to = node1;
    }
    GraphUtils.getOrCreateEdge(graphManager, from, to, info.getFirst(), info.getSecond());
  }

  /**
   * With images shown and an SVG image present, the label is black; it turns dark red with a
   * restricted flag for restricted nodes, otherwise it may be flagged expandable. Input nodes turn
   * blue except in cross graphs. Without an image, the label takes the node's Color, and the
   * restricted or expandable flag is set only when a colour exists.
   */
  @Override
  public void setNodeUI(TSENode node) {
    TSESVGImage img = (TSESVGImage) node.getAttributeValue("uiImage");
    if (uiStyle == UI_STYLE_IMAGES && img != null) {
      node.setAttribute("uiStyle", "svg");

      node.setAttribute("Text_Color", TSEColor.black);
      if (node.hasAttribute("node with restrictions, in callgraph ")) {
        node.setAttribute("Text_Color", TSEColor.darkRed);
        node.setAttribute("restricted node in callgraph", true);
      } else if (node.hasAttribute("node is not expanded, but can be expanded, in callgraph")) {
        node.setAttribute("expandable node", true);
      }
      if (node.hasAttribute("node is input for callgraph") && !isUsed4Cross()) {
        node.setAttribute("Text_Color", TSEColor.blue);
      }

    } else {
      node.setAttribute("uiStyle", "!svg");
      Object textColor = node.getAttributeValue("Color");
      if (textColor != null) {
        node.setAttribute("Text_Color", textColor);
        if (node.hasAttribute("node with restrictions, in callgraph ")) {
          node.setAttribute("restricted node in callgraph", true);
        } else if (node.hasAttribute("node is not expanded, but can be expanded, in callgraph")) {
          node.setAttribute("expandable node", true);
        }
      }
    }
  }

  /**
   * Reapplies node styling after the superclass update in each graph from getGraphs and in its
   * hidden-node companion graph.
   */
  @Override
  public void updateDrawing() {
    super.updateDrawing();
    for (TSEGraph graph : getGraphs()) {
      List<TSENode> nodes = graph.nodes();
      if (nodes != null) {
        for (TSENode node : nodes) {
          setNodeUI(node);
        }
      }
      TSEGraph hide = (TSEGraph) graph.hideOrHideFromGraph;
      if (hide != null) {
        nodes = hide.nodes();
        if (nodes != null) {
          for (TSENode node : nodes) {
            setNodeUI(node);
          }
        }
      }
    }
  }

  /**
   * Drops references and clears each graph's level map before the superclass disposes. A later
   * initGraph on this instance would fail on the nulled processedExt.
   */
  @Override
  public void dispose() {
    analysis = null;
    cgDirection = null;
    processedExt = null;
    allCicsReg = null;
    cg = null;
    exportAction = null;
    for (TSEGraph g : getGraphs()) {
      Map<LevelObject, List<TSENode>> currenttsLevels = (Map<LevelObject, List<TSENode>>) g.getAttributeValue(TS_LEVEL_MAP);
      if (currenttsLevels != null) {
        currenttsLevels.clear();
        currenttsLevels = null;
      }
    }
    super.dispose();
  }

  /**
   * Cross graphs never treat statements as dynamic; otherwise the superclass decides.
   */
  @Override
  public boolean considerStmtAsDynamic(TSEdge edge) {
    if (!isUsed4Cross() && super.considerStmtAsDynamic(edge)) {
      return true;
    }
    return false;
  }

  /**
   * Must be set before loadGraph. When true, loadGraph skips resets, cross-project stages and
   * post-processing, and drawCg appends after existing levels.
   */
  public void setUsed4Cross(boolean used4Cross) {
    this.used4Cross = used4Cross;
  }

  /**
   * Created once and cached, with the label and icon set on first use.
   */
  public IAction createExportAction() {
    if (exportAction == null) {
      exportAction = new ExportAction(Messages.getString(CallGraphModel.class, "export.action.text"), IAction.AS_PUSH_BUTTON, graphManager);
      ImageDescriptor id = Activator.getImageDescriptor("icons/impact_graph.png");
      exportAction.setImageDescriptor(id);
    }
    return exportAction;
  }
}
