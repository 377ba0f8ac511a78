/*
 * Draws an impact graph (an on-disk or in-memory ImpactGraph) as a Tom Sawyer graph and turns a
 * path the user marks on that drawing into the input of a program-level impact analysis.
 * createOrientGraph and createImpactGraph must set the database graph and the impact graph before
 * loadGraph runs. loadGraph walks depth-first from the start nodes along drawn links and merges
 * impact nodes that share a name key into one drawn node. Each drawn edge records the impact node
 * id pairs it stands for, and the marked path or a single selected edge is read back from those
 * pairs when the toolbar action built by createCustomAction runs. createCustomAction must run
 * before selectPath or clearPath, which enable or disable that action, and clearImpactModel
 * releases both graphs and deletes the shared disk folder once its shared counter reaches zero.
 */
package com.ez.graphs.viewer.callgraph.impact;

import com.ez.gdb.core.utils.ConnectionUtils;
import com.ez.graphs.viewer.callgraph.Activator;
import com.ez.graphs.viewer.callgraph.impact.prgLvl.ImpactPrgLevelGraphAnalysis;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.graphs.viewer.odb.analysis.inputs.EZImpactPrgLvlInputType;
import com.ez.graphs.viewer.odb.analysis.inputs.EZSourceImpactPathIdSg;
import com.ez.graphs.viewer.odb.analysis.inputs.ImpactGraphContext;
import com.ez.graphs.viewer.odb.impact.model.ImpactGraph;
import com.ez.graphs.viewer.odb.impact.model.Node;
import com.ez.graphs.viewer.odb.impact.model.ProgramValue;
import com.ez.graphs.viewer.odb.impact.model.Value;
import com.ez.graphs.viewer.odb.impact.model.VertexValue;
import com.ez.graphs.viewer.odb.impact.model.disk.DiskGraph;
import com.ez.graphs.viewer.odb.impact.model.mem.MemGraph;
import com.ez.graphs.viewer.odb.utils.Utils;
import com.ez.internal.analysis.config.context.IgnoreContext;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.id.EZEntityID;
import com.ez.mainframe.gui.graphs.ContentProvider;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.analysis.AbstractSharedAnalysis;
import com.ez.workspace.analysis.EZAnalysis;
import com.ez.workspace.analysis.EZAnalysisType;
import com.ez.workspace.analysis.graph.AnalysisGraphManager;
import com.ez.workspace.model.EZWorkspace;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;
import com.ez.workspace.utils.FileUtils;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.impls.orient.OrientExtendedGraph;
import com.tomsawyer.drawing.TSDGraph;
import com.tomsawyer.drawing.geometry.shared.TSRoundedRectangleShape;
import com.tomsawyer.graph.TSEdge;
import com.tomsawyer.graph.TSGraphMember;
import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.tomsawyer.graphicaldrawing.awt.TSESVGImage;
import com.tomsawyer.graphicaldrawing.builder.TSNodeBuilder;
import com.tomsawyer.interactive.swing.TSSwingCanvas;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.Action;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImpactGraphModel extends ImpactAnnotatedGraphModel {

   private static final Logger L = LoggerFactory.getLogger(ImpactGraphModel.class);

   private Map<Integer, List<TSENode>> tsNodeLevels;
   /**
    * Maps a name key to its drawn node: the context id, or the vertex name for DSName nodes.
    * Impact nodes with equal keys share one drawn node.
    */
   private Map<String, TSNode> tsnodes;
   // contains <db id, node name> of graph nodes
   private Map<Long, String> tsNodeNames;

   /**
    * Graph manager attribute holding the marked path as impact node ids in link direction. While
    * it is set, computePathForProcessAnalysis reads the path and ignores the edge selection.
    */
   public static final String SEL_PATH_NODES = "selpathNode";
   /**
    * Graph manager attribute holding the drawn edges painted red, so clearPath can repaint exactly
    * those edges black.
    */
   private static final String SEL_PATH_EDGE_LIST = "selpath";

   private File dbFile = null; // ig folder(null if in memory)
   /**
    * Taken from the analysis context only when an on-disk graph is reloaded, and set to null when
    * a new on-disk graph is created. loadGraph reads its direction.forward property when the
    * context has no forward_key.
    */
   private Properties metadata = null;

   // extra toolbar buttons
   private Action processLvlGraphAction;
   /**
    * True when drawn edges follow impact link direction. False draws every edge reversed, and
    * markPath swaps its endpoints to match.
    */
   private Boolean forward;

   /**
    * The analysis argument must be an ImpactGraphAnalysis, or the cast throws. The maps are
    * created before initialize configures the node builder.
    */
   public ImpactGraphModel(AnalysisGraphManager graphManager, AbstractSharedAnalysis analysis) {
      tsNodeLevels = new HashMap<Integer, List<TSENode>>();
      tsnodes = new HashMap<String, TSNode>();
      tsNodeNames = new HashMap<Long, String>();
      this.graphManager = graphManager;
      this.analysis = (ImpactGraphAnalysis) analysis;
      initialize();
   }

   /**
    * Batik is initialized only once per process; the SVG node images that setNodeUI applies depend
    * on it. The node builder then gets a rounded rectangle shape and zero line width as defaults.
    */
   private void initialize() {
      if (!TSESVGImage.isBatikInitialized()) {
         TSESVGImage.initBatik();
      }

      // set default nodeBuilder attributes
      TSNodeBuilder nodeBuilder = graphManager.getNodeBuilder();
      nodeBuilder.setResizability(3);
      nodeBuilder.setShape(new TSRoundedRectangleShape(0.2, true));
      nodeBuilder.setAttribute("Line_Width", 0.);
   }

   /**
    * Starts a fresh graph from the manager and empties every per-drawing map, so getTSNode cannot
    * reuse a node left over from an earlier drawing.
    */
   private void clearModel() {
      graph = (TSEGraph) ( (AnalysisGraphManager) graphManager).addGraph();
      outForGISV.clear();
      tsNodeLevels.clear();
      tsnodes.clear();
      tsNodeNames.clear();

      nodeTypesSetForLegend.clear();
      // The emptied legend sets are stored on the manager again, so the manager refers to the same
      // sets this model fills later.
      graphManager.setAttribute("node types set for legend", nodeTypesSetForLegend);
      edgeTypesSetForLegend.clear();
      graphManager.setAttribute("edge types set for legend", edgeTypesSetForLegend);
   }

   /**
    * Each resource is released in its own try block, so a failure closing the database graph still
    * lets the impact graph close. The finally blocks null the fields even when release throws.
    */
   public void clearImpactModel() {

      try {
         if (dbg != null) {
            ConnectionUtils.releaseGraph(dbg, env);
         }
         this.dbg = null;
      } catch (Exception e) {
         L.error("while clearing", e);
      } finally {
         this.dbg = null;
         this.env = null;
      }

      try {
         if (this.ig != null) {
            ig.close();
         }
         this.ig = null;
      } catch (Throwable e) {
         L.error("while closing ImpactGraph ", e);
      } finally {
         this.ig = null;
      }

      // The disk folder is shared among models through the disk_count counter. With two models the
      // count is 2: the first clear leaves 1 and keeps the folder, and the second reaches 0 and
      // deletes it.
      if (dbFile != null) {
         AtomicInteger diskCount = (AtomicInteger) analysis.getContextValue("disk_count");
         if (diskCount.decrementAndGet() == 0) {
            FileUtils.deleteFolder(dbFile.getParentFile());
         }
      }
      dbFile = null;
   }

   @Override
   public void loadGraph(IProgressMonitor progressMonitor) {
      // Annotation search gets 10 of the 100 work units, and the rest of the work is reported as
      // done at the end.
      SubMonitor monitor = SubMonitor.convert(progressMonitor, 100);
      L.debug("loading ImpactGraphModel");
      monitor.setTaskName(Messages.getString(ImpactGraphModel.class, "loading.graph"));

      clearModel();

      graphManager.startBatchProcessing(true);

      // The context value wins; metadata is consulted only when the context has no direction, and
      // it defaults to forward.
      this.forward = (Boolean) analysis.getContextValue("forward_key");
      if (forward == null) {
         forward = Boolean.parseBoolean(getMetadata().getProperty("direction.forward", "true"));
      }

      // Shared across all start nodes. A node is marked only when popped, so two parents can push
      // it before it is expanded. Expanding it twice only adds the same pairs again to the edge's
      // HashSet, so the drawing does not change.
      Set<Long> processed = new HashSet<Long>();
      for (Node startNode : ig.getStartNodes()) {
         List<Long> toExp = new ArrayList<Long>();
         toExp.add(startNode.getId());
         // Inserting and removing at index 0 makes toExp a stack, which gives a depth-first walk.
         while (!toExp.isEmpty()) {
            Long nid = toExp.remove(0);
            Node n = ig.getNode(nid);
            processed.add(nid);
            TSENode currentTSNode = getTSNode(n);
            for (Long eId : n.out(ImpactGraph.DRAWN_LINK)) {
               long toNid = ig.getLink(eId).to();
               Node toProcessNode = ig.getNode(toNid);
               if (!processed.contains(toNid)) {
                  toExp.add(0, toNid);
               }
               TSENode childTSNode = getTSNode(toProcessNode);
               TSENode from = forward ? currentTSNode : childTSNode;
               TSENode to = forward ? childTSNode : currentTSNode;
               // An existing drawn edge is reused, so links between different impact nodes that
               // collapsed onto the same two drawn nodes add pairs to one edge.
               TSEdge edge = graph.getEdge(from, to);
               Set<List<Long>> ids = null;
               if (edge == null) {
                  edge = graphManager.getEdgeBuilder().addEdge(graphManager, from, to);
                  ids = new HashSet<List<Long>>();
                  edge.setAttribute("nodeidSet", ids);
               } else {
                  ids = (Set<List<Long>>) edge.getAttributeValue("nodeidSet");
               }
               List<Long> list = new ArrayList<Long>();
               // Each edge keeps a set of [fromId, toId] pairs of impact-graph node ids, always in
               // impact-graph link direction (the order the process level analysis walks), which
               // a backward graph draws reversed. For a backward graph with nid 5 and toNid 9 the
               // pair is [5, 9]. Several impact nodes can collapse onto one drawn node, so one
               // drawn edge may carry many pairs.
               Long fromId = forward ? nid : toNid;
               Long toId = forward ? toNid : nid;
               // For a forward graph with nid 5 and toNid 9, fromId is 5 and the pair is [5, 9].
               // Backward inserts toId at the front, giving the same link-direction order.
               list.add(fromId);
               if (!forward) {
                  list.add(0, toId);
               } else {
                  list.add(toId);
               }
               ids.add(list);
            }
         }
      }
      // With no start nodes or no links, a single "no results" node keeps the canvas from being
      // empty.
      if (graph.nodes().size() == 0) {
         TSENode node = (TSENode) graph.addNode();
         node.setName(Messages.getString(ImpactGraphModel.class, "no.results"));
      }

      graphManager.endBatchProcessing();
      edgeTypesSetForLegend.add(ImpactGraphEdgeLegendInfo.SELECTED_PATH);
      findAnnotations(monitor.newChild(10));
      monitor.setWorkRemaining(0);

   }

   /**
    * Returns the drawn node for an impact node and creates it on first use. Every call also
    * records this impact node's name in tsNodeNames, so addInfoForProcessAnalysis can label pairs
    * for ids that were merged into an existing node.
    */
   private TSENode getTSNode(Node node) {
      Value value = node.value();
      long nid = node.getId();
      String cls = "Unknown";
      if (value instanceof VertexValue) {
         cls = ( (VertexValue) value).getVertexClass();
      } else if (value instanceof ProgramValue) {
         cls = "Program";
      }
      String nameKey = value.getContextId();
      // Datasets are keyed by vertex name, so one dataset reached through different contexts is
      // drawn once.
      if ("DSName".equals(cls)) {
         nameKey = value.getVertexName();
      }
      TSENode tsNode = (TSENode) tsnodes.get(nameKey);
      if (tsNode == null) {
         tsNode = (TSENode) graph.addNode();
         String name = Utils.getTSNodeName(dbg, value, cls, false);
         String prgName = (String) node.value().getContext("programName");
         if (prgName != null) {
            tsNode.setName(name + "(" + prgName + ")");
         } else {
            tsNode.setName(name);
         }

         // setNodeUI draws start nodes with blue text and not-expanded nodes with dark red text.
         if (ig.getStartNodes().contains(node)) {
            tsNode.setAttribute("node is input for callgraph", true);
         }

         if (node.value().getContext("node is not expanded in callgraph") != null) {
            tsNode.setAttribute("node is not expanded in callgraph", true);
         }

         String clsLbl = Utils.getImpactLabel(cls);
         tsNode.setTooltipText(clsLbl.concat(": ").concat(tsNode.getText()));
         if ("Program".equals(cls)) {
            tsNode.setAttribute("prg type id", value.getContext("prg type id"));
         }
         setNodeUI(tsNode, cls);
         tsnodes.put(nameKey, tsNode);

         putEntryInGraphInventory(clsLbl, tsNode);
         // The nodeid attribute keeps only the first impact node id merged into this drawn node.
         // selectPath and computePathForProcessAnalysis use that id.
         tsNode.setAttribute("nodeid", nid);
         tsNodeNames.put(nid, name);
      } else {
         tsNodeNames.put(nid, (String) tsNode.getName());
      }
      return tsNode;
   }

   /**
    * The context class loader is switched to this bundle's loader for the search and restored at
    * the end.
    */
   public void selectPath(TSGraphMember member, IProgressMonitor progressMonitor) {

      SubMonitor monitor = SubMonitor.convert(progressMonitor, 100);

      monitor.setTaskName(Messages.getString(ImpactGraphModel.class, "search.path.graph"));
      ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(ImpactGraphModel.class.getClassLoader());
      clearPath();

      List<Long> currentPath = null;
      if (graph.hasSelectedNodes()) {
         List<TSENode> markedNodes = new ArrayList<TSENode>();
         markedNodes.addAll(graph.selectedNodes());
         Set<Long> selIds = new HashSet<Long>();
         for (TSENode tsn : markedNodes) {
            selIds.add((Long) tsn.getAttributeValue("nodeid"));
         }
         // the marked path: the selected nodes in the order of the drawn links joining them
         for (Long id : selIds) {
            List<Long> path = new ArrayList<Long>();
            // Builds a chain from each selected id by following drawn links to selected nodes not
            // yet in the chain. When several targets qualify, the last one wins, and the walk
            // stops at a dead end or a repeat. With A→B→C selected, starting at A gives [A, B, C],
            // which is accepted. Starting at B gives [B, C], which is too short.
            for (Long next = id; next != null && !path.contains(next);) {
               path.add(next);
               Long cur = next;
               next = null;
               for (Long lid : ig.getNode(cur).out(ImpactGraph.DRAWN_LINK)) {
                  if (selIds.contains(ig.getLink(lid).to()) && !path.contains(ig.getLink(lid).to())) {
                     next = ig.getLink(lid).to();
                  }
               }
            }
            // A chain counts only if it covers every selected node and has at least two. A later
            // qualifying chain replaces an earlier one.
            if (path.size() == selIds.size() && path.size() > 1) {
               currentPath = path;
            }
         }
      }
      if (currentPath != null) {
         // The direction comes from the analysis context, not from the field set by loadGraph.
         markPath((Boolean) analysis.getContextValue("forward_key"), currentPath);
      }

      Thread.currentThread().setContextClassLoader(oldClassLoader);
   }

   /**
    * Repaints the previously marked edges black, drops both path attributes and disables the
    * process-level action. processLvlGraphAction must already exist, so createCustomAction has to
    * run first.
    */
   public void clearPath() {
      // reset edge builder color to black instead of the selection red
      graphManager.getEdgeBuilder().setAttribute("Color", TSEColor.black);
      List<TSEdge> oldedgesList = (List<TSEdge>) graphManager.getAttributeValue(SEL_PATH_EDGE_LIST);
      if (oldedgesList != null) {
         for (TSEdge e : oldedgesList) {
            e.setAttribute("Color", TSEColor.black);
            e.setAttribute("Edge_Style", 0);
         }
         TSSwingCanvas canvas = (TSSwingCanvas) graphManager.getCurrentCanvas();
         // Only the regions of the changed edges are invalidated and repainted.
         canvas.addInvalidRegion(oldedgesList);
         canvas.updateInvalidRegion(true);
      }

      graphManager.removeAttribute(SEL_PATH_EDGE_LIST);
      graphManager.removeAttribute(SEL_PATH_NODES);
      processLvlGraphAction.setEnabled(false);
   }

   /**
    * Maps each consecutive pair of the path, in link direction, to its drawn nodes and swaps the
    * ends for a backward graph, matching how loadGraph added edges. Pairs with no drawn edge
    * between them are skipped. The path is stored even then, but the action is enabled only when
    * at least one edge was painted.
    */
   private void markPath(boolean forward, List<Long> markedPath) {
      List<TSEdge> edgesList = new ArrayList<TSEdge>();
      for (int i = 0; i < markedPath.size() - 1; i++) {
         Node from = ig.getNode(markedPath.get(i));
         Node to = ig.getNode(markedPath.get(i + 1));
         TSENode fromNode = forward ? getTSNode(from) : getTSNode(to);
         TSENode toNode = forward ? getTSNode(to) : getTSNode(from);
         TSEdge edge = graph.getEdge(fromNode, toNode);
         if (edge != null) {
            edgesList.add(edge);
            edge.setAttribute("Color", TSEColor.red);
            edge.setAttribute("Edge_Style", 3);
         }
      }

      TSSwingCanvas canvas = (TSSwingCanvas) graphManager.getCurrentCanvas();
      canvas.addInvalidRegion(edgesList);
      canvas.updateInvalidRegion(true);
      graphManager.setAttribute(SEL_PATH_EDGE_LIST, edgesList);
      graphManager.setAttribute(SEL_PATH_NODES, markedPath);
      if (edgesList.size() > 0) {
         processLvlGraphAction.setEnabled(true);
      }
   }

   /**
    * In image style with an SVG image, text is black, blue for start nodes, or dark red for nodes
    * not expanded. Otherwise the text takes the node's Color attribute, when it has one.
    */
   @Override
   public void setNodeUI(TSENode node) {
      TSESVGImage img = (TSESVGImage) node.getAttributeValue("uiImage");
      if (uiStyle == UI_STYLE_IMAGES && img != null && img.toString() != null) {
         node.setAttribute("uiStyle", "svg");
         node.setAttribute("Text_Color", TSEColor.black);
         if (node.hasAttribute("node is input for callgraph")
               && (Boolean) node.getAttributeValue("node is input for callgraph")) {
            node.setAttribute("Text_Color", TSEColor.blue);
         } else if (node.hasAttribute("node is not expanded in callgraph")) {
            node.setAttribute("Text_Color", TSEColor.darkRed);
         }
      } else {
         node.setAttribute("uiStyle", "!svg");
         Object textColor = node.getAttributeValue("Color");
         if (textColor != null) {
            node.setAttribute("Text_Color", textColor);
         }
      }
   }

   @Override
   public void updateDrawing() {
      super.updateDrawing();
      List<TSENode> nodes = graph.nodes();
      if (nodes != null) {
         for (TSENode node : nodes) {
            setNodeUI(node);
         }
      }
      // Nodes hidden from the graph are styled too, so they keep their text colors when shown
      // again.
      TSDGraph hide = graph.hideOrHideFromGraph;
      if (hide != null) {
         nodes = hide.nodes();
         if (nodes != null) {
            for (TSENode node : nodes) {
               setNodeUI(node);
            }
            return;
         }
      }
   }

   private void putEntryInGraphInventory(String lbl, TSNode node) {
      // put info about found node in global map for ContentProvider
      @SuppressWarnings("unchecked")
      Map<String, Set<TSNode>> contentMap = (Map<String, Set<TSNode>>) outForGISV
            .get(ContentProvider.class.getName());
      if (contentMap == null) {
         contentMap = new HashMap<String, Set<TSNode>>();
         outForGISV.put(ContentProvider.class.getCanonicalName(), contentMap);
      }
      // Nodes are grouped by class label, and the set ignores a node that is added twice.
      Set<TSNode> nodes = contentMap.get(lbl);
      if (nodes == null) {
         nodes = new HashSet<TSNode>();
         contentMap.put(lbl, nodes);
      }
      nodes.add(node);
   }

   /**
    * The base input type is cached on the node, but the process-analysis info is recomputed on
    * every call from the current path or selection. When the node lies on neither, the cached type
    * is switched to IgnoreContext.
    */
   public EZObjectType getApplicableInputType(TSNode gNode) {

      EZObjectType objType = (EZObjectType) gNode.getAttributeValue("APPLICABLE_INPUT");
      if (objType == null) {
         objType = createApplicableInputType(gNode);
         gNode.setAttribute("APPLICABLE_INPUT", objType);
      }

      Set<List<Long>> dsPath = computePathForProcessAnalysis(gNode);
      addInfoForProcessAnalysis(objType, dsPath);

      return objType;
   }

   private EZObjectType createApplicableInputType(TSNode gNode) {
      EZObjectType objType = null;
      long nId = (Long) gNode.getAttributeValue("nodeid");
      Node node = ig.getNode(nId);
      Value value = node.value();
      // The type is null when the database has no vertex for the node's value id, and
      // addInfoForProcessAnalysis then does nothing.
      Vertex vertex = dbg.getVertex(value.id());
      if (vertex != null) {
         ProjectInfo ezsourcePrj = (ProjectInfo) analysis.getContextValue("PROJECT_INFO");
         objType = Utils.getResourceType(vertex, ezsourcePrj, true);
      }
      return objType;
   }

   /**
    * Uses the marked path or single selected edge with no node filter. It returns null when
    * neither exists; otherwise it returns a program-level input whose entity carries only the
    * project segment.
    */
   public EZObjectType getApplicableInputType(List<TSNode> gNodeList) {
      EZObjectType objType = null;
      Set<List<Long>> dsPath = computePathForProcessAnalysis(null);
      if (dsPath != null) {
         objType = new EZImpactPrgLvlInputType();
         EZEntityID entity = new EZEntityID();

         objType.setEntID(entity);
         EZSourceProjectIDSg prjIdSg = new EZSourceProjectIDSg((ProjectInfo) analysis
               .getContextValue("PROJECT_INFO"));

         entity.addSegment(prjIdSg);

         addInfoForProcessAnalysis(objType, dsPath);
      }

      return objType;
   }

   /**
    * Writes one path segment per [first, last] pair, each tagged with the impact graph's hash
    * code. It also copies the shared disk counter, environment and direction from the analysis
    * context, so the new analysis can reach the same impact graph.
    */
   private void addInfoForProcessAnalysis(EZObjectType objType, Set<List<Long>> dsPath) {
      if (objType != null && dsPath != null && !dsPath.isEmpty()) {
         StringBuilder sb = new StringBuilder();
         String impactGraphHashCode = String.valueOf(ig.hashCode());
         List<EZSourceImpactPathIdSg> sgs = new ArrayList<EZSourceImpactPathIdSg>();
         for (List<Long> dsInfo : dsPath) {
            // Each pair is read as [first, last] in impact-graph link direction. Only the first
            // pair names the new analysis, so with several pairs the label reflects whichever the
            // set iterates first.
            Long firstId = dsInfo.get(0);
            Long lastId = dsInfo.get(1);
            sgs.add(new EZSourceImpactPathIdSg(impactGraphHashCode, firstId, lastId));
            if (sb.length() == 0) {
               sb.append(tsNodeNames.get(firstId));
               sb.append(", ");
               sb.append(tsNodeNames.get(lastId));
            }
         }

         objType.addProperty("processAnalysisInfo", sgs);
         objType.addProperty("impact analysis name", sb.toString());
         objType.addProperty("disk_count", analysis.getContextValue("disk_count"));
         objType.addProperty("env", analysis.getContextValue("env"));
         // On disk is the default unless the impactOnDisk system property is false. The graph
         // object itself is passed in memory, and the ig folder is passed on disk.
         boolean onDisk = Boolean.parseBoolean(System.getProperty("impactOnDisk", "true"));

         if (!onDisk) {
            objType.addProperty("impact graph", getImpactGraph());
         } else {
            objType.addProperty("ig folder", dbFile.getAbsoluteFile());
         }
         objType.addProperty("forward_key", analysis.getContextValue("forward_key"));

         objType.setContext(ImpactGraphContext.class);
      } else {
         // A null or empty pair set clears any earlier info and marks the input with
         // IgnoreContext.
         if (objType != null) {
            objType.addProperty("processAnalysisInfo", null);
            objType.setContext(IgnoreContext.class);
         }
      }
   }

   /**
    * Prefers the pairs of the explicitly marked path; otherwise falls back to the pairs of the
    * single selected edge, and with zero or several edges gives null. When a node is given, the
    * result is kept only if some pair contains that node's id.
    */
   private Set<List<Long>> computePathForProcessAnalysis(TSNode gNode) {

      Set<List<Long>> result = null;
      List<Long> markedPath = (List<Long>) graphManager.getAttributeValue(SEL_PATH_NODES);
      boolean foundTSNodeInPath = false;
      // With no node, no filter applies, so any non-null result is returned.
      if (gNode == null) {
         foundTSNodeInPath = true;
      }

      if (markedPath == null) {
         List<TSEEdge> selEdges = graph.selectedEdges();
         if (selEdges.size() == 1) {
            result = (Set<List<Long>>) selEdges.get(0).getAttributeValue("nodeidSet");
         } else {
            L.warn("no path and no edge selected!");
         }
      } else {
         // the marked path gives one [first, last] pair per link, as a selected edge does
         result = new HashSet<List<Long>>();
         for (int i = 0; i < markedPath.size() - 1; i++) {
            // Each pair is a two-element subList view of the marked path: [4, 7, 2] yields [4, 7]
            // and [7, 2].
            result.add(markedPath.subList(i, i + 2));
         }
      }

      if (gNode != null && result != null) {
         Long nodeId = (Long) gNode.getAttributeValue("nodeid");
         for (List<Long> path : result) {
            if (path.contains(nodeId)) {
               foundTSNodeInPath = true;
            }
         }
      }

      if (!foundTSNodeInPath) {
         return null;
      }

      return result;
   }

   /**
    * The drawing is cleared before the graphs it was built from are released, and the superclass
    * is disposed last.
    */
   @Override
   public void dispose() {
      processLvlGraphAction = null;
      clearModel();
      clearImpactModel();
      super.dispose();
   }

   /**
    * May be called only once per model. The environment is kept so clearImpactModel can release
    * the graph with it.
    */
   public OrientExtendedGraph createOrientGraph(Properties env) {
      if (dbg != null) {
         throw new IllegalStateException("graph already instantiated");
      }
      dbg = ConnectionUtils.getNoTxGraph(env);
      this.env = env;
      return dbg;
   }

   public ImpactGraph getImpactGraph() {
      return ig;
   }

   /**
    * Reloading from disk takes metadata and the parent folder from the analysis context. A new
    * disk graph uses the given folder with no metadata, and memory mode leaves dbFile null, so
    * clearImpactModel never deletes a folder for it.
    */
   public ImpactGraph createImpactGraph(boolean onDisk, boolean loadFromDisk, String modelFile, File dbFileIn,
         PrintWriter impactResPW) {

      AtomicInteger diskCount = (AtomicInteger) analysis.getContextValue("disk_count");
      if (diskCount == null) {
         diskCount = new AtomicInteger();
         diskCount.set(0);
         analysis.addContextValue("disk_count", diskCount);
      }
      // counts the models sharing the folder, which is deleted when the last one is cleared
      diskCount.incrementAndGet();

      if (ig != null) {
         throw new IllegalStateException("impact graph already instantiated");
      }

      if (onDisk) {
         if (loadFromDisk) {
            metadata = (Properties) analysis.getContextValue("metadata");
            try {
               File f = (File) analysis.getContextValue("tempfile");
               dbFile = new File(f, "ig");
            } catch (Exception e) {
               throw new IllegalStateException("could not continue without necessary temporary folders", e);
            }
         } else {
            metadata = null;
            dbFile = dbFileIn;
         }
         ig = new DiskGraph(loadFromDisk, dbFile, impactResPW);
      } else {
         ig = new MemGraph();
      }

      return ig;
   }

   public File getModelFile() {
      // The parent of the ig folder, which is the folder clearImpactModel deletes when the shared
      // count reaches zero.
      return dbFile == null ? null : dbFile.getParentFile();
   }

   public Properties getMetadata() {
      return metadata;
   }

   /**
    * Creates the action once and returns the same instance afterward. It stays disabled until
    * markPath paints at least one edge.
    */
   public Action createCustomAction() {
      if (processLvlGraphAction == null) {
         processLvlGraphAction = new Action() {
            public void run() {
               // compute inputs for new analysis
               List<TSNode> list = null;
               // The typed null selects the overload that takes a list, which works from the whole
               // marked path or selected edge without filtering by node.
               EZObjectType inputType = getApplicableInputType(list);

               if (inputType != null) {
                  L.debug("analysis inputType {}", inputType.getName());
                  EZAnalysisType analysisType = EZWorkspace.getInstance().getSpecificAnalysisType(inputType,
                        ImpactPrgLevelGraphAnalysis.class);
                  if (analysisType != null) {
                     L.debug("analysisType: {}", analysisType.getName());
                     EZAnalysis analysis = analysisType.getImplementorInstance();
                     List inputs = new ArrayList();
                     inputs.add(inputType);
                     analysis.setInputs(inputs);
                     // The new analysis inherits this analysis's projects context value before it
                     // executes.
                     analysis.addContextValue("projects",
                           ImpactGraphModel.this.analysis.getContextValue("projects"));
                     L.debug("before execute processLvlGraphAction");
                     analysis.execute();
                  }
               }
            }
         };

         processLvlGraphAction.setText(Messages.getString(ImpactGraphModel.class, "processLvl.action.text"));
         processLvlGraphAction.setToolTipText(Messages.getString(ImpactGraphModel.class, "processLvl.action.tooltip"));
         processLvlGraphAction.setImageDescriptor(Activator.getImageDescriptor("icons/impact_graph.png"));
         processLvlGraphAction.setEnabled(false);
      }
      return processLvlGraphAction;
   }
}
