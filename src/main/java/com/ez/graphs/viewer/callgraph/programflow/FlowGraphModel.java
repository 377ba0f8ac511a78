/*
 * Builds a program-flow drawing for one program from analysis results already stored in the
 * analysis context. Paragraphs, procedures or subroutines become nodes, and fall-through, GO TO,
 * PERFORM, internal procedure call and ADS call statements become edges between them. Files,
 * transactions, IMS segments and PCBs, external targets and called programs used by each paragraph
 * become resource nodes linked to it. loadGraph builds everything, recording paragraph nodes in
 * paragraphNodes and paraNodes so later steps can find them, and it holds a graph-database
 * connection until it finishes. customLayout or customIMSHierarchicalLayout then stack paragraphs
 * at X 0 with resources in a column beside the paragraph that uses them most, and route edges on
 * the sides named by each edge's direction attribute; writeGraphToFile dumps the result as sorted
 * text.
 */
package com.ez.graphs.viewer.callgraph.programflow;

import com.ez.cobol.callgraph.CallgraphEdgeLegendInfo;
import com.ez.gdb.core.utils.ConnectionUtils;
import com.ez.graphs.MainframeGraphAnalysis;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.graphs.viewer.callgraph.programcallgraph.ue.ExtCallLocationType;
import com.ez.graphs.viewer.callgraph.programcallgraph.ue.ExtCallTargetType;
import com.ez.graphs.viewer.callgraph.utils.GraphUtils;
import com.ez.graphs.viewer.odb.ui.ResolutionBasedGraphModel;
import com.ez.graphs.viewer.odb.utils.Utils;
import com.ez.graphs.viewer.utils.ProgFlowEdgeLegendInfo;
import com.ez.graphs.viewer.utils.ProgFlowNodeLegendInfo;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.utils.Pair;
import com.ez.internal.utils.Triplet;
import com.ez.mainframe.data.callgraph.ResourceLink;
import com.ez.mainframe.data.results.ResultElementType;
import com.ez.mainframe.data.utils.TextSelectionInFile;
import com.ez.mainframe.gui.preferences.PreferenceUtils;
import com.ez.mainframe.gui.properties.GenericProgramRelatedNode;
import com.ez.mainframe.model.MappingConstants;
import com.ez.mainframe.model.ProgramType;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.analysis.AbstractSharedAnalysis;
import com.ez.workspace.analysis.graph.AnalysisGraphManager;
import com.ez.workspace.analysis.graph.model.IGraphEdgeLegendInfo;
import com.ez.workspace.analysis.graph.model.IGraphNodeLegendInfo;
import com.ez.workspace.model.segments.EZSourceProgramIDSg;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.impls.orient.OrientBaseGraph;
import com.tinkerpop.blueprints.impls.orient.OrientExtendedGraph;
import com.tinkerpop.blueprints.impls.orient.OrientVertex;
import com.tomsawyer.drawing.TSDEdge;
import com.tomsawyer.drawing.TSDGraph;
import com.tomsawyer.drawing.geometry.shared.TSConstSize;
import com.tomsawyer.drawing.geometry.shared.TSPolygonShape;
import com.tomsawyer.graph.TSEdge;
import com.tomsawyer.graph.TSGraphMember;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.tomsawyer.graphicaldrawing.awt.TSESVGImage;
import com.tomsawyer.graphicaldrawing.builder.TSEdgeBuilder;
import com.tomsawyer.graphicaldrawing.builder.TSNodeBuilder;
import com.tomsawyer.graphicaldrawing.complexity.TSENestingManager;
import com.tomsawyer.graphicaldrawing.ui.composite.TSCompositeNodeUI;
import com.tomsawyer.graphicaldrawing.ui.composite.element.shared.TSImageUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.shared.TSSplitterUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.shared.TSTextUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.shared.TSUIElementPoint;
import com.tomsawyer.interactive.command.TSCommand;
import com.tomsawyer.interactive.command.editing.TSELayoutCommand;
import com.tomsawyer.interactive.service.TSEAllOptionsServiceInputData;
import com.tomsawyer.interactive.service.layout.client.TSEApplyLayoutResults;
import com.tomsawyer.interactive.swing.TSSwingCanvas;
import com.tomsawyer.service.TSServiceOutputData;
import com.tomsawyer.service.layout.TSHierarchicalLayoutInputTailor;
import com.tomsawyer.service.layout.TSRoutingInputTailor;
import com.tomsawyer.service.layout.client.TSLayoutProxy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends ResolutionBasedGraphModel, this class looks for the Paragraphs of a program in the database and creates a
 * Tom Sawyer graph with the created Ts Nodes
 * 
 */
public class FlowGraphModel extends ResolutionBasedGraphModel {

   /**
    * Which side of the source and target node an edge attaches to. It is stored on edges under
    * EDGE_DIRECTION, and the layout methods turn it into attachment side 1 for left and 2 for
    * right. Perform-like edges use LEFT_TO_LEFT and GO TO edges use RIGHT_TO_RIGHT, so the two
    * kinds run down opposite sides of the paragraph column.
    */
   enum DIRECTION {
      LEFT_TO_LEFT,
      RIGHT_TO_RIGHT,
      LEFT_TO_RIGHT,
      RIGHT_TO_LEFT
   }

   public static final String COPYRIGHT = "\n" + //$NON-NLS-1$
      "\n" + //$NON-NLS-1$
      "Licensed Materials - Property of Northwind\n" + //$NON-NLS-1$
      "5737-B16\n" + //$NON-NLS-1$
      "© Copyright Northwind Ltd. 2003, 2019.\n" + //$NON-NLS-1$
      "US Government Users Restricted Rights - Use, duplication or disclosure\n" + //$NON-NLS-1$
      "restricted by GSA ADP Schedule Contract with Northwind Ltd.\n\n"; //$NON-NLS-1$

   private static final Logger L = LoggerFactory.getLogger(FlowGraphModel.class);

   /**
    * This and the next six attribute names, up to APPLICABLE_INPUT, are the node attributes that
    * writeGraphToFile leaves out of its text dump.
    */
   private static final String SCREEN_OCCUR_ID_ATTRIBUTE = "ScreenOccurId Attribute";

   private static final String SCREEN_ID = "ScreenID attribute";
   
   private static final String BOUNDS = "Bounds";
   
   /**
    * Marks graph members whose details appear in the properties view; paragraph nodes and the
    * paragraph-to-paragraph edges built in loadGraph get it.
    */
   private static final String HAS_PROPERTIES_IN_PROPVIEW = "HAS_PROPERTIES_IN_PROPVIEW";

   /**
    * Holds the database id of the paragraph vertex, taken from column 0 of the paragraph row.
    */
   private static final String VERTEX_ID = "VERTEX_ID";

   /**
    * Holds the GenericProgramRelatedNode that describes an IMS PCB container node.
    */
   private static final String NODE_MAINFRAME="Node_Mainframe";
   
   private static final String APPLICABLE_INPUT ="APPLICABLE_INPUT";
   
   /**
    * Attribute name matching the Text_Color placeholder that initGraph binds to the label colour.
    */
   private static final String TEXT_COLOR = "Text_Color";
   
   /**
    * Fill colour of paragraph nodes, taken from the legend entry chosen by program type.
    */
   private static final String FILL_COLOR= "Fill_Color";

   /**
    * Edge attribute holding a DIRECTION value. Edges without it keep the tailor's default
    * attachment sides, because the layout loops skip null values.
    */
   private static final String EDGE_DIRECTION = "edge direction";

   // indicates if invalid paragraphs should be filtered or not
   private boolean IS_FILTER_EXIT_PARAGRAPHS_COBOL_CALLGRAPH = false;


   /**
    * class of the program usage info vertices
    */
   private static final String PROG_USAGE_INFO_VERTEX = "ProgramUsageInfo";

   /**
    * Edge class followed out of a transaction proxy vertex to the program proxies that the
    * transaction is mapped to.
    */
   private static final String TRANSACTION_MAPPING_EDGE = "TranMapping";

   private static final String SCREEN_MAPPING_EDGE = "tranCODE";

   private static final String RESOURCE_TYPE_NODE_ATTR = "resourceType";

   /**
    * Source of every context value read here: paragraph maps, statement lists, resource usage
    * lists and env. dispose sets it to null.
    */
   private MainframeGraphAnalysis analysis;

   /**
    * Non-transactional graph-database connection. loadGraph opens it and releases and nulls it at
    * its end; getOrientDbg reopens it on demand, and dispose releases it again.
    */
   private OrientBaseGraph dbg;

   /**
    * Connection properties read from the analysis context; they are needed both to open and to
    * release dbg.
    */
   private Properties env;

   /**
    * Taken from the graph manager, or created, in initGraph. loadGraph adds paragraph nodes with
    * it, so initGraph must run before any node is added.
    */
   private TSNodeBuilder nodeBuilder;

   /**
    * Edge builder for paragraph-to-paragraph edges; like nodeBuilder, it comes from the graph
    * manager or is created in initGraph.
    */
   private TSEdgeBuilder edgeBuilder;

   /**
    * Paragraph nodes in creation order. Index 0 is the first drawn paragraph, which transaction
    * mappings back to this program link to, and the order drives the vertical stacking in
    * positionParagraphNodes.
    */
   private List<TSENode> paraNodes = new ArrayList<TSENode>();

   /**
    * Nodes that customTSLayout places in the resource column: resources, external targets, called
    * or mapped programs and PCB containers, each added at most once.
    */
   private List<TSENode> resNodes = new ArrayList<TSENode>();

   /**
    * In this class these are only set to null, by clear and dispose.
    */
   public String[][] links;

   public String[][] programPaths;
   
   // project id segment of the analyzed project
   public EZSourceProjectIDSg projectIdSg;

   // paragraph nodes keyed by paragraph ordinal number (not vertex id)
   private Map<Integer, TSENode> paragraphNodes = new HashMap<Integer, TSENode>();

   /**
    * Listable name of the analyzed program. loadGraph sets it before resources are built, and it
    * is compared case-insensitively with the programs that a transaction maps to.
    */
   private String inputProgramName;

   /**
    * Resource type of the analyzed program. loadGraph adds the properties program_path, program
    * name and FILE to it, and getInputNameAndPath reads them back.
    */
   private EZObjectType inputObjType;

   /**
    * Layout metrics in drawing units: minimum heights of paragraph and resource nodes, the base
    * gap between stacked paragraphs, extra gap per connected edge, and the X center of the
    * resource column (paragraphs sit at X 0).
    */
   int minParagraphHeightNode = 40;

   int minResHeightNode = 40;

   int minVerticalParagraphSpace = 60;

   int paragraphEdgeSpacingCoeficient = 1;

   int resXDisplacement = 400;

	Set<String> standardProcs;
 
	/**
	 * When set before loadGraph, IMS segment usages also produce PCB container nodes with nested
	 * segment graphs.
	 */
	private boolean isIMSHierarchicalModel;
   /**
    * Constructor
    * 
    */
   public FlowGraphModel(AnalysisGraphManager graphManager, AbstractSharedAnalysis analysis) {

      this.graphManager = graphManager;
      // The cast accepts only MainframeGraphAnalysis; any other analysis throws ClassCastException
      // here.
      this.analysis = (MainframeGraphAnalysis) analysis;
      // ezsourcePrj is the inherited project field, later passed to Utils.getResourceType for the
      // input program.
      ezsourcePrj = (ProjectInfo) analysis.getContextValue("PROJECT_INFO");
      // The main drawing graph therefore exists from construction, before loadGraph runs.
      initialize();
   }

   /**
    * initializes SVG support and creates the graph
    */
   private void initialize() {

      // Starts the inherited map that putEntriesInGISV fills as empty.
      outForGISV.clear();

      // Batik backs SVG images in nodes; it is started once, and later models skip the call.
      if (TSESVGImage.isBatikInitialized() == false)
         TSESVGImage.initBatik();

      // The new graph is registered with the graph manager and is the graph that loadGraph fills.
      graph = (TSEGraph) ((AnalysisGraphManager) graphManager).addGraph();

   }

   /**
    * This method loads the graph with nodes and edges.Instantiates the graph and proceeds to create the
    * node and edges, filling the graph.
    */
   @Override
   public void loadGraph(IProgressMonitor pmonitor) {
      // The monitor is later split with newChild(10) for each resource type and each external
      // resource type.
      SubMonitor monitor = SubMonitor.convert(pmonitor);

      // Maps a paragraph ordinal to a row with these columns: 0 vertex id, 1 name, 2 ordinal text,
      // 3 exit-paragraph flag, 4 program-exit flag, 5 reference count, 6 fall-through type, 7
      // statement count, 8 line count. A null map yields a single placeholder node instead of a
      // graph.
      Map<Integer, Object[]> paragraphs = (Map<Integer, Object[]>) analysis
            .getContextValue("paragraphs information");

      if (paragraphs != null) {

         // Must precede node creation, because it installs the node and edge builders used below.
         initGraph();

			// Read once per load. SCL standard procedures are drawn as call targets only when this
			// is on.
			boolean showStandardSCLProcs = PreferenceUtils.isShowingSCLProcs();

         // create standard TS nodes map per project
         Map<String, TSENode> tsNodes = new HashMap<String, TSENode>();
         // A fresh, empty map is attached under this key on every load, replacing any earlier one.
         graph.setAttribute("TS nodes per project", tsNodes);

         env = (Properties) analysis.getContextValue("env");
         // Opened here and released after postLoadGraph; every database lookup below depends on
         // it.
         dbg = ConnectionUtils.getNoTxGraph(env);

         // clear ts nodes used locally for methods
         paraNodes.clear();
         resNodes.clear();

         // prepare specific context information for paragraphs model
         projectIdSg = new EZSourceProjectIDSg((ProjectInfo) analysis.getContextValue("PROJECT_INFO"));
         graph.setAttribute("MAINFRAME_PROJECT_ID_SG", projectIdSg);

         // Clearing stops ordinals from resolving to nodes left over from an earlier load.
         paragraphNodes.clear();

         // if fall through paragraph, should create edge between paragraphNode
         int prevFallThroughType = 0;
         // prevFallThroughType is the column 6 value of the last drawn paragraph, and prevNode is
         // that paragraph. A positive type draws an edge from it to the next drawn paragraph: 1 as
         // plain fall-through, any other positive value as conditional. Because the chain follows
         // the key order of paragraphs, that map must iterate in program order.
         TSENode prevNode = null;

         // Selects paragraph, procedure or subroutine styling. It must be present and one of the
         // codes getParaTypeByPrgType maps, since the result is dereferenced for every node.
         Integer prgType = (Integer) analysis.getContextValue("PROGRAM_TYPE");
         // Each row holds 0 source ordinal, 1 target ordinal, 2 conditional flag (1 means
         // conditional), 3 statement type as text, and 4 statement id. In column 3, 22 is drawn as
         // a GO TO and any other value as a PERFORM.
         List<Object[]> gotoStmts = (List<Object[]>) analysis.getContextValue("go to statements information");
         // Procedure-call and ADS-call rows hold 0 source ordinal, 1 target ordinal, 2 statement
         // type and 3 statement id.
         List<Object[]> procCallStmts = (List<Object[]>) analysis
               .getContextValue("PL1 call internal proc statements information");
         List<Object[]> adsCallStmts = (List<Object[]>) analysis.getContextValue("ADS call statement");

         // This key order also sets the order of paraNodes, and therefore the vertical order of
         // the paragraphs in the layout.
         for (Integer ordinalNumber : paragraphs.keySet()) {
            Object[] paragraph = paragraphs.get(ordinalNumber);

            // when filtering, draw the paragraph if it is an exit paragraph,
            // else only if at least one goto statement references it
            boolean createNode = false;
            // With filtering on, a paragraph is kept if column 3 is not -1 or a type-22 statement
            // targets it. A hidden paragraph also breaks the fall-through chain, because prevNode
            // is reset for it.
            if (IS_FILTER_EXIT_PARAGRAPHS_COBOL_CALLGRAPH) {
               int isExitPara = ((Integer) paragraph[3]).intValue();
               if (isExitPara != -1)
                  createNode = true;
               else if ((gotoStmts != null))
                  // search for all goto statements referencing this
                  // paragraph
                  for (Iterator iterator = gotoStmts.iterator(); iterator.hasNext();) {
                     Object[] gotoStmt = (Object[]) iterator.next();
                     int type = Integer.valueOf((String) gotoStmt[3]).intValue();
                     if (gotoStmt[1].equals(ordinalNumber) && (type == 22)) {
                        createNode = true;
                        break;
                     }
                  }

            } else
               createNode = true;

            if (createNode) {

               IGraphNodeLegendInfo paraType = getParaTypeByPrgType(prgType.intValue());
               // create nodes for each paragraph
               TSENode para = nodeBuilder.addNode(graph);

               // Column 2 is used only as display text; the map key ordinalNumber is what
               // statement and resource rows look up.
               String paraName = paragraph[1].toString();
               String ordinalNum = paragraph[2].toString();
               boolean isExitParagraph = ((Boolean) paragraph[3]).booleanValue();
               String referencesNumber = paragraph[5].toString();
               boolean isProgramExit = ((Boolean) paragraph[4]).booleanValue();
               String paragraphFallThroughtType = paragraph[6].toString();
               String numOfStmt = paragraph[7].toString();
               String numOfLines = paragraph[8].toString();

               // set attributes for properties view
               GraphUtils.setPropertiesViewerForParagraphs(para, paraName, ordinalNum, isExitParagraph, referencesNumber,
                     isProgramExit, paragraphFallThroughtType, numOfStmt, numOfLines, paraType.getLegendLabel());
               para.setAttribute(HAS_PROPERTIES_IN_PROPVIEW, Boolean.TRUE);
               para.setAttribute("GOTOSOURCE", Boolean.TRUE);
               para.setAttribute(FILL_COLOR, paraType.getTSEColor());
               // Keeps the paragraph's vertex id on the node; the fall-through edge into this
               // paragraph records the same id as its statement id.
               para.setAttribute(VERTEX_ID, paragraph[0]);

               // set TS node name
               para.setName(paraName);
               para.setTooltipText(paraName);

               // creates edges for falltrough paragraphs
               if (prevFallThroughType > 0 && prevNode != null) {
                  // The edge runs from the previously drawn paragraph to this one and records this
                  // paragraph's vertex id, since a fall-through has no statement of its own.
                  TSEEdge fallThrough = edgeBuilder.addEdge(graphManager, prevNode, para);
                  GraphUtils.collectStmtRidForEdge(fallThrough, (String) paragraph[0]);

                  // Type 1 is an unconditional fall-through. Any other positive type, for example
                  // 2, gets the conditional colour and fake statement type. A fake STMT_TYPE is
                  // stored because no real statement produces the edge.
                  if (prevFallThroughType == 1) {
                     fallThrough.setAttribute("Color", ProgFlowEdgeLegendInfo.FALLTHROUGH.getTSEColor());
                     edgeTypesSetForLegend.add(ProgFlowEdgeLegendInfo.FALLTHROUGH);

                     fallThrough.setAttribute("STMT_TYPE",
                           ResourceLink.FAKE_STMT_TYPE_FOR_FALL_THROUGH_STRING);

                  } else {
                     fallThrough.setAttribute("Color", ProgFlowEdgeLegendInfo.COND_FALLTHROUGH.getTSEColor());
                     edgeTypesSetForLegend.add(ProgFlowEdgeLegendInfo.COND_FALLTHROUGH);

                     fallThrough.setAttribute("STMT_TYPE",
                           ResourceLink.FAKE_STMT_TYPE_FOR_COND_FALL_THROUGH_STRING);
                  }

                  fallThrough.setAttribute(HAS_PROPERTIES_IN_PROPVIEW, true);
               }

               // Read after the edge is drawn, so it affects the edge to the next drawn paragraph,
               // not this one. For example, types 1, 0, 2 over paragraphs A, B, C give a
               // fall-through from A to B, no edge from B to C, and a conditional edge from C to
               // whatever follows.
               prevFallThroughType = ((Integer) paragraph[6]).intValue();
               prevNode = para;

               // add paragraph TS node to list
               paraNodes.add(para);

               // Keyed by the map key, which every statement row and resource row uses to find its
               // paragraph.
               paragraphNodes.put(ordinalNumber, para);

               para.setAttribute("class_name", paraType.getNodeTypeClass());
               // Files the node under the legend label of its type in the inherited category map.
               putEntriesInGISV(null, paraType.getLegendLabel(), para);

               nodeTypesSetForLegend.add(paraType);
            } else
               prevNode = null;
         }

         if ((gotoStmts != null))
            for (Object[] gotoStmt : gotoStmts) {
               int type = Integer.valueOf((String) gotoStmt[3]).intValue();

               // create edges

               // source paragraph
               TSENode source = paragraphNodes.get(gotoStmt[0]);
               // destination paragrah
               TSENode dest = paragraphNodes.get(gotoStmt[1]);

               // Statements into a paragraph that was not drawn are dropped. The source is looked
               // up without this check, so it must be a drawn paragraph.
               if (dest == null)
                  continue;

               // gotos are drawn from right to right, performs from left to left
               IGraphEdgeLegendInfo edgeType = null;
               // GO TO is the default side; only the perform branch switches to LEFT_TO_LEFT.
               DIRECTION direction = DIRECTION.RIGHT_TO_RIGHT;

               int conditionalType = ((Integer) gotoStmt[2]).intValue();
               if (type == 22) {
                  if (conditionalType == 1)
                     // conditional goto
                     edgeType = ProgFlowEdgeLegendInfo.COND_GOTO;
                  else
                     // normal goto
                     edgeType = CallgraphEdgeLegendInfo.GOTO;
               } else {
                  if (conditionalType == 1)
                     // conditional perform
                     edgeType = ProgFlowEdgeLegendInfo.COND_PERFORM;
                  else
                     // normal perform
                     edgeType = ProgFlowEdgeLegendInfo.PERFORM;
                  direction = DIRECTION.LEFT_TO_LEFT;
               }
               // Statements with the same source, target, type and colour share one edge: an
               // existing match is reused and this statement's id is added to it. So two PERFORM B
               // statements inside A give a single A-to-B edge carrying two statement ids.
               TSEEdge gotoEdge = getEdgeIfExists(source, dest, (String) gotoStmt[3], edgeType.getTSEColor());

               if (gotoEdge == null) {
                  gotoEdge = edgeBuilder.addEdge(graphManager, source, dest);

                  gotoEdge.setAttribute("STMT_TYPE", gotoStmt[3]);
                  gotoEdge.setAttribute("Color", edgeType.getTSEColor());
                  gotoEdge.setAttribute(EDGE_DIRECTION, direction);
               }
               gotoEdge.setAttribute(HAS_PROPERTIES_IN_PROPVIEW, Boolean.TRUE);

               GraphUtils.collectStmtRidForEdge(gotoEdge, (String) gotoStmt[4]);
               edgeTypesSetForLegend.add(edgeType);
            }

         // draw proc calls
         if (procCallStmts != null) {
            for (Object[] procCallStmt : procCallStmts) {

               TSENode source = paragraphNodes.get(procCallStmt[0]);
               TSENode dest = paragraphNodes.get(procCallStmt[1]);

               if (dest == null) {
                  continue;
               }
               IGraphEdgeLegendInfo edgeType = CallgraphEdgeLegendInfo.PROCEDURE_CALL;
               DIRECTION direction = DIRECTION.LEFT_TO_LEFT;

               // Same merge rule as for GO TO edges: one edge per source, target and statement
               // type, collecting every statement id.
               TSEEdge callProcEdge = getEdgeIfExists(source, dest, (String) procCallStmt[2], edgeType.getTSEColor());

               if (callProcEdge == null) {
                  callProcEdge = edgeBuilder.addEdge(graphManager, source, dest);

                  callProcEdge.setAttribute("STMT_TYPE", procCallStmt[2]);
                  callProcEdge.setAttribute("Color", edgeType.getTSEColor());
                  callProcEdge.setAttribute(EDGE_DIRECTION, direction);
               }
               callProcEdge.setAttribute(HAS_PROPERTIES_IN_PROPVIEW, Boolean.TRUE);

               GraphUtils.collectStmtRidForEdge(callProcEdge, (String) procCallStmt[3]);
               edgeTypesSetForLegend.add(edgeType);
            }

         }

         // draw ADS call
         if (adsCallStmts != null) {
            for (Object[] adsCallStmt : adsCallStmts) {

               TSENode source = paragraphNodes.get(adsCallStmt[0]);
               TSENode dest = paragraphNodes.get(adsCallStmt[1]);

               if (dest == null) {
                  continue;
               }
               IGraphEdgeLegendInfo edgeType = CallgraphEdgeLegendInfo.ADS_CALL;
               DIRECTION direction = DIRECTION.LEFT_TO_LEFT;

               // ADS calls follow the same merge rule and are also drawn left to left.
               TSEEdge adsCallEdge = getEdgeIfExists(source, dest, (String) adsCallStmt[2], edgeType.getTSEColor());

               if (adsCallEdge == null) {
                  adsCallEdge = edgeBuilder.addEdge(graphManager, source, dest);

                  adsCallEdge.setAttribute("STMT_TYPE", adsCallStmt[2]);
                  adsCallEdge.setAttribute("Color", edgeType.getTSEColor());
                  adsCallEdge.setAttribute(EDGE_DIRECTION, direction);
               }
               adsCallEdge.setAttribute(HAS_PROPERTIES_IN_PROPVIEW, Boolean.TRUE);

               GraphUtils.collectStmtRidForEdge(adsCallEdge, (String) adsCallStmt[3]);

               edgeTypesSetForLegend.add(edgeType);
            }

         }

         // next, compute the input program information
         String programVertexRid = (String) analysis.getContextValue("PROGRAM_VERTEX_ID");
         // The analyzed program's vertex. Its source file, name and path are stored on
         // inputObjType for getInputNameAndPath, and its outgoing ProgramCall edges drive the call
         // edges below.
         Vertex programVertex = dbg.getVertex(programVertexRid);

         TextSelectionInFile prgTsf = Utils.computeSourceInfoForVertex(programVertex);
         inputObjType = Utils.getResourceType(programVertex, this.ezsourcePrj, false);
         inputObjType.addProperty("program_path", prgTsf.getFileName());

         EZSourceProgramIDSg prgSg = inputObjType.getEntID().getSegment(
               EZSourceProgramIDSg.class);
         // Must be set before buildResources, which compares transaction mappings against it.
         inputProgramName = prgSg.getListableName();
         inputObjType.addProperty("program name", inputProgramName);

         Set<TextSelectionInFile> prgs = new HashSet<TextSelectionInFile>();
         prgs.add(prgTsf);
         inputObjType.addProperty("FILE", prgs);

         long startMillis = System.currentTimeMillis();

         // eventually, make nodes and edges for resources usage
         for (String res : GraphUtils.resourceTypes) {
            L.debug( "add resources ts nodes " + res); //$NON-NLS-1$
            // Each type gets an equal share of the monitor. The type string selects both the
            // context list resources_Info_<type> and the build path inside buildResources.
            buildResources(res, monitor.newChild(10));
         }

         L.debug( "total time for adding resources in " //$NON-NLS-1$
               + (System.currentTimeMillis() - startMillis) + " ms");

         startMillis = System.currentTimeMillis();
         // at last make nodes for external resources usage
         for (String res : GraphUtils.extResourceTypes) {
            L.debug( "add ext resources ts nodes " + res); //$NON-NLS-1$
            // External usages use a wider row layout, which buildExtResources reads.
            buildExtResources(res, monitor.newChild(10));
         }

         L.debug( "total time for adding external resources in " //$NON-NLS-1$
               + (System.currentTimeMillis() - startMillis) + " ms");
         startMillis = System.currentTimeMillis();

         // eventually, make nodes and edges for program calls
			Iterator<Edge> callIt = programVertex.getEdges(Direction.OUT, "ProgramCall").iterator();
         L.debug( "add program calls"); //$NON-NLS-1$
         while (callIt.hasNext()) {
            Edge callEdge = callIt.next();
            // The IN end of a ProgramCall edge is the callee proxy, which becomes the program
            // node.
            Vertex proxyVertex = callEdge.getVertex(Direction.IN);
            String prgTypeIdString = proxyVertex.getProperty("type").toString();
				String name = proxyVertex.getProperty("name");				
				
				// skip standard procedures if preference is set
				if (!showStandardSCLProcs && MappingConstants.SCL_Procedure_Type_STRING.equals(prgTypeIdString)
						&& com.ez.mainframe.data.utils.Utils.isSCLStandardProcedure(name))
					continue;
				
            // drawCallEdge finds the calling paragraph from the call's usage vertex, not from the
            // program vertex.
            drawCallEdge(callEdge, proxyVertex);
         }

         L.debug( "total time for adding program calls " //$NON-NLS-1$
               + (System.currentTimeMillis() - startMillis) + " ms");

         // Runs before the connection is released, so dbg is still open during it.
         postLoadGraph(monitor);

         ConnectionUtils.releaseGraph(dbg, env);
         // Nulling lets getOrientDbg reopen a connection later and keeps dispose from releasing
         // this one again.
         dbg = null;
         env = null;

      } else {
         // With no paragraph map, the graph gets one labelled node and no connection is opened.
         TSENode node = (TSENode) graph.addNode();
         node.setName(Messages.getString(FlowGraphModel.class, "noresults.node.name")); //$NON-NLS-1$
         L.debug( "no paragraphs ");
      }

      monitor.done();
   }

   /**
    * add to graph all external resources as unidentified programs
    * 
    * @param usageInfo
    * @param pmonitor
    */
   private void buildExtResources(String usageInfo, IProgressMonitor pmonitor) {
      SubMonitor monitor = SubMonitor.convert(pmonitor, 100);

      monitor.setTaskName(Messages.getString(FlowGraphModel.class, "loading.ext.resources.graph")); //$NON-NLS-1$

      // Row columns used here: 1 statement id, 4 target name, 5 location, 6 location type code, 7
      // program type id or null, 8 paragraph ordinal, 9 read flag (external files only), 10
      // optional program-id prefix.
      List<String[]> usages = (List<String[]>) analysis.getContextListValue("resources_Info_"
            + usageInfo);

      if (usages == null)
         // no external resources of this type found
         return;

      for (String[] info : usages) {
         Integer ordinalNum = Integer.valueOf(info[8]);

         // Stays null for every type except ExtFileUsageInfo, so getExtCallType receives null
         // rather than an empty Optional for those types.
         Optional<Integer> bRead = null;

         TSENode paraNode = paragraphNodes.get(ordinalNum);

         if (paraNode == null) {
            L.debug("statement hasn't paragraph information");
            continue;
         }

         if ("ExtFileUsageInfo".equals(usageInfo))
            bRead = Optional.of(Integer.valueOf(info[9]));

         ExtCallTargetType tgtType = GraphUtils.getExtCallType(usageInfo, bRead);
         // addExtResourceNode also enters the node in resNodes, so the layout places it in the
         // resource column.
         TSENode extNode = addExtResourceNode(info, tgtType);

         Set<String> stmts = new HashSet<String>();
         stmts.add(info[1]);

         // call method to compute edges source and targets and access
         // attribute
         Triplet<TSENode, TSENode, String> triplet = GraphUtils.computeAccesType(paraNode, extNode, tgtType);
         TSEEdge edge = makeCallExtEdge(triplet.getFirst(), triplet.getSecond(), stmts, triplet.getThird());

         // When several usages land on the same edge, the first direction set is kept. A read
         // access attaches left to right and anything else right to left; a null edge is skipped.
         if ((edge != null) && !edge.hasAttribute(EDGE_DIRECTION))
            // set edge direction
            if (triplet.getThird().equals(ResourceLink.FAKE_STMT_TYPE_FOR_EXT_CALL_READ_STRING))
               edge.setAttribute(EDGE_DIRECTION, DIRECTION.LEFT_TO_RIGHT);
            else
               edge.setAttribute(EDGE_DIRECTION, DIRECTION.RIGHT_TO_LEFT);
      }
   }

	/**
	 * Must be called before loadGraph to take effect, since buildResources reads the flag while
	 * building IMS segment usages.
	 */
	public void setIMSHierarchicalModel(boolean isIMSHierarchicalModel) {
		this.isIMSHierarchicalModel = isIMSHierarchicalModel;
	}
	
   /**
    * adds the resources used by the paragraphs for the given usage info type
    * 
    * @param usageInfo
    * @param pmonitor
    */
   private void buildResources(String usageInfo, IProgressMonitor pmonitor) {
      SubMonitor monitor = SubMonitor.convert(pmonitor, 100);
      monitor.setTaskName(Messages.getString(FlowGraphModel.class, "loading.resources.graph")); //$NON-NLS-1$

      // Rows hold 1 statement id, 2 access code, 3 resource proxy vertex id, 4 statement type and
      // 5 paragraph ordinal; IMS segment rows add column 6.
      List<String[]> usages = (List<String[]>) analysis.getContextListValue("resources_Info_"
            + usageInfo);

      if (usages == null)
         return;

      // Files and IMS segments have their own builders and return early; every other type
      // continues to the generic loop below.
      switch (usageInfo) {
         case "FileUsageInfo":
            buildFileResource(usages);
            return;
         case "IMSSegmentUsageInfo":
				buildIMSSegmentResource(usages);
				// In hierarchical mode, segments are drawn both directly and inside PCB container
				// nodes built from the PCB usage list.
				if (isIMSHierarchicalModel) {
					List<String[]> pcbUsages = (List<String[]>) analysis
							.getContextListValue("resources_Info_IMSPCBUsageInfo");
					if (pcbUsages != null)
						buildIMSSegmentByPCBResource(pcbUsages);
				}
					return;
         default:
            break;
      }

      for (String[] info : usages) {
         String stmtRid = info[1];
         Integer ordinalNum = Integer.valueOf(info[5]);
         TSENode paraNode = paragraphNodes.get(ordinalNum);
         if (paraNode == null) {
            L.debug("statement hasn't paragraph information");
            continue;
         }
         Integer bRead = Integer.valueOf(info[2]);
         Vertex proxy = dbg.getVertex(info[3]);
         String stmtType = info[4];

         // A transaction usage is drawn as a resource only when the transaction maps to no
         // program; otherwise the mapped programs take its place.
         if ("TranUsageInfo".equals(usageInfo) || "IMSTransactionUsageInfo".equals(usageInfo)) {
            // search for mapping between current transaction and program
            boolean isMapped = searchMappBetweenTransactionAndProgram(stmtRid, paraNode, proxy, stmtType);

            if (!isMapped)
               // add node as resource to current program
               addResourceNode(paraNode, stmtRid, stmtType, proxy, null, bRead);
         } else
            // just add current node to paragraph node
            addResourceNode(paraNode, stmtRid, stmtType, proxy, null, bRead);
      }
   }

   /**
    * Adds file usages and replaces the file with its mapped datasets. Each DD card of a usage
    * yields one link: to the card's dataset when one is mapped, otherwise to the file. Usages
    * without DD cards get the file with its physical name.
    */
   private void buildFileResource(List<String[]> usages) {
      // prepare specific for file resources
      Map<String, List<String>> resDatasets = (Map<String, List<String>>) analysis
            .getContextValue("resources_Info_Datasets");

      for (String[] info : usages) {
         String stmtRid = info[1];
         Integer ordinalNum = Integer.valueOf(info[5]);
         TSENode paraNode = paragraphNodes.get(ordinalNum);
         if (paraNode == null) {
            L.debug("statement hasn't paragraph information");
            continue;
         }
         Integer bRead = Integer.valueOf(info[2]);
         Vertex usage = dbg.getVertex(info[3]);
         String usageRid = usage.getId().toString();
         String stmtType = info[4];

         String fileName = Utils.getTSNodeName(usage);

         // resources_Info_Datasets maps a usage vertex id to its DD card vertex ids; a missing map
         // or key means the usage has no DD cards.
         if ((resDatasets != null) && resDatasets.containsKey(usageRid)) {
            List<String> ddCardRids = resDatasets.get(usageRid);

            for (String ddcardRid : ddCardRids) {
               Vertex ddCardV = dbg.getVertex(ddcardRid);
               OrientVertex dsV = null;

               Iterator<Vertex> iterator = ddCardV.getVertices(Direction.OUT, "MappedTo")
                     .iterator();
               // Only the first MappedTo dataset of a DD card is used.
               if (iterator.hasNext()) {
                  dsV = (OrientVertex) iterator.next();

                  String dsid = dsV.getProperty("dsid");
                  Pair<String, String> pair = com.ez.gdb.core.utils.Utils.splitDSid(dsid);
                  // The first element of the split dsid is joined to the file name with no
                  // separator, and the joined text names the dataset node.
                  String dsWithFileName = pair.getFirst() + fileName;
                  // searches dataset from DD card and add the link between
                  // program and dataset
                  addResourceNode(paraNode, stmtRid, stmtType, dsV, dsWithFileName, bRead);
               } else
                  // no dataset mapped to the DD card, add the link between
                  // program and file
                  addResourceNode(paraNode, stmtRid, stmtType, usage, fileName, bRead);
            }

         } else {
            // no DD cards, add the physical name and the link between
            // program and file
            fileName = addPhysicalNameToFile(usage, fileName);
            // addPhysicalNameToFile is applied only on this branch; the dataset and DD card
            // branches keep the plain name.
            addResourceNode(paraNode, stmtRid, stmtType, usage, fileName, bRead);
         }

      }
   }

	/**
	 * Draws IMS segment usages, replacing each proxy with the segment it stands for. For logical
	 * segments it also adds links to the physical segments listed in column 6.
	 */
	private void buildIMSSegmentResource(List<String[]> usages) {
		for (String[] info : usages) {
			Integer ordinalNum = Integer.valueOf(info[5]);
			TSENode paraNode = paragraphNodes.get(ordinalNum);
			if (paraNode == null) {
				L.debug("statement hasn't paragraph information");
				continue;
			}

			String stmtRid = info[1];
			String stmtType = info[4];
			Integer bRead = Integer.valueOf(info[2]);
			Vertex proxy = dbg.getVertex(info[3]);
			String physicalRids = info[6];
			// Column 6 is a bracketed id list; a value longer than two characters, more than an
			// empty [], marks a logical segment.
			boolean isLogical = (physicalRids.length() > 2);
			// Follows IMSProxyOf to the segment itself when the proxy has one, so every usage of a
			// segment resolves to the same vertex.
			Vertex imsProxy = proxy.getVertices(Direction.OUT, "IMSProxyOf").iterator().hasNext() ? proxy
					.getVertices(Direction.OUT, "IMSProxyOf").iterator().next()
					: proxy;
			TSENode node = addResourceNode(paraNode, stmtRid, stmtType, imsProxy, null, bRead);
			if (isLogical && node != null) {
				// The linked attribute tells buildConnectivityMap to follow this node's edges when
				// placing the physical segments it points to.
				node.setAttribute("linked", true);
				// Takes the text between the first [ and the first ]. A value such as [a,b] yields
				// ids a and b, which are used without trimming.
				physicalRids = physicalRids.substring(physicalRids.indexOf("[") + 1, physicalRids.indexOf("]"));
				for (String entry : physicalRids.split(",")) {
					Vertex pproxyV = dbg.getVertex(entry);
					Vertex v = pproxyV.getVertices(Direction.OUT, "IMSProxyOf")
							.iterator().hasNext()
									? pproxyV.getVertices(Direction.OUT, "IMSProxyOf")
											.iterator().next()
									: pproxyV;
					linkToAnoterResource(v, node);
				}
			}
		}
	}
	
	/**
	 * Builds one container node per PCB id, with a nested graph holding the segments the PCB
	 * reaches through IMSPCBToSegLink and the parent-child edges among them. Each paragraph that
	 * uses the PCB is linked to that container.
	 */
	private void buildIMSSegmentByPCBResource(List<String[]> usages) {	
	
		// Cache local to this call, so repeated usages of one PCB reuse its container and only add
		// a paragraph link.
		Map<String, TSENode> pcbNodeMap = new HashMap<>();
		TSENode node = null;
		
		for (String[] info : usages) {
			Integer ordinalNum = Integer.valueOf(info[5]);
			TSENode paraNode = paragraphNodes.get(ordinalNum);
			if (paraNode == null) {
				L.debug("statement hasn't paragraph information");
				continue;
			}

			String stmtRid = info[1];
			String stmtType = info[4];
			Integer bRead = Integer.valueOf(info[2]);
			Vertex pcbProxy = dbg.getVertex(info[3]);
			
			String pcbId = pcbProxy.getProperty("pcbId");
			String pcbOrdNum = pcbProxy.getProperty("pcbOrdNum");

			
			// Segment proxy ids are collected first so that the parent check below can tell
			// whether a parent segment is reached by the same PCB.
			Iterable<Vertex> segProxysV = pcbProxy.getVertices(Direction.OUT, "IMSPCBToSegLink");
			List<String> segProxyIdList = new ArrayList<String>();
			if (segProxysV != null) {
				Iterator<Vertex> it = segProxysV.iterator();
				while (it != null && it.hasNext()) {
					Vertex proxy = it.next();
					segProxyIdList.add(proxy.getId().toString());
				}
			}
				
			TSENode pcbNode = pcbNodeMap.get(pcbId);
			if (pcbNode == null) {
				pcbNode = graphManager.getNodeBuilder().addNode(graph);
				pcbNodeMap.put(pcbId, pcbNode);
				// Entering the container in resNodes makes customTSLayout place it in the resource
				// column.
				resNodes.add(pcbNode);

				TSEGraph childGraph = (TSEGraph) graphManager.addGraph();
				pcbNode.setChildGraph(childGraph);
				
				// create standard TS nodes map per nested graph
	         childGraph.setAttribute("TS nodes per project", new HashMap<String, TSENode>());
	         // transfer project id context to nested graph
				childGraph.setAttribute("MAINFRAME_PROJECT_ID_SG", projectIdSg);
				// Each nested graph gets its own node map and the project id, as the main graph
				// does in loadGraph, and is expanded so its segments are visible.
				childGraph.setName("IMS"+pcbId);
				TSENestingManager.expand(pcbNode);
				
				String pcbCateg = Messages.getString(FlowGraphModel.class, "legend.label.imsdb.pcb"); //$NON-NLS-1$
				putEntriesInGISV(null, pcbCateg, pcbNode);
	
				String dbnameStr = null;
				// For example, pcbOrdNum 2 gives PCB[2]; with a dbName of DB1, the container is
				// named DB1.PCB[2].
				String pcbLbl = "PCB[".concat(pcbOrdNum).concat("]");
				
				for (String segProxyId :  segProxyIdList) {
					Vertex proxy = dbg.getVertex(segProxyId);

					Vertex imsSegmentV = proxy
							.getVertices(Direction.OUT, "IMSProxyOf").iterator().hasNext()
									? proxy
											.getVertices(Direction.OUT, "IMSProxyOf")
											.iterator().next()
									: proxy;
			
					// Segment nodes are created in the nested graph, not in the main one.
					node = getOrCreateTSNode(childGraph, imsSegmentV, null, false);
					
					
					TSENode parentN = null;
					Vertex parentV =  imsSegmentV.getVertices(Direction.OUT, "IMSSParent").iterator().hasNext() ? 
							imsSegmentV.getVertices(Direction.OUT, "IMSSParent").iterator().next() : null;
					Vertex parentProxy = null;
					if (parentV != null) {
						// Get parent proxy to check if Parent is also used by current PCB also
						parentProxy = parentV.getVertices(Direction.IN, "IMSProxyOf").iterator().next();
						if (segProxyIdList.contains(parentProxy.getId().toString()) ) {
							parentN = getOrCreateTSNode(childGraph, parentV, null, false);		 
							// Show hierarchy edge between parent and current child node.
							getOrCreateHierarchyEdge(childGraph, parentN, node);
						}
					}  
					
					// Set only when absent, so a node that already has a label keeps its first
					// one, of the form segment name - PCB[n].
					if (!node.hasAttribute("TAG_VISIBLE_ONLY_GRAPHINVENTORY")) {
						String inventoryLbl = node.getName().toString().concat(" - ").concat(pcbLbl);
						node.setAttribute("TAG_VISIBLE_ONLY_GRAPHINVENTORY", inventoryLbl);
					}
					// The container's database name comes from the last segment proxy processed.
					// With no segments it stays null, and the name is just the PCB label.
					dbnameStr = proxy.getProperty("dbName");
				}
				//set Name as IMS PCB
				pcbNode.setName(dbnameStr == null ? pcbLbl : dbnameStr.concat(".").concat(pcbLbl));
				pcbNode.setAttribute(NODE_MAINFRAME, new GenericProgramRelatedNode(pcbLbl, ResultElementType.IMSDB_PCB.getDisplayName()));
				
			}
			// Runs for every usage row, new or cached PCB, so each statement adds its link from
			// the paragraph to the container.
			GraphUtils.linkResourceNode(graphManager, paraNode, pcbNode, stmtRid, stmtType, bRead);
		}
	}
	
	   /**
	    * Returns any out edge of from that ends at to, whatever its attributes, and adds a plain
	    * edge only when none exists. Repeated parent-child pairs therefore give a single hierarchy
	    * edge.
	    */
	   private static TSEdge getOrCreateHierarchyEdge(TSEGraph graph, TSENode from, TSENode to) {
		      // first try to find out the edge
		      TSEdge edge = null;
		      List<TSEEdge> outs = from.outEdges();
		      for (TSEEdge outEdge : outs) {
		         if (outEdge.getTargetNode().equals(to)) {
		            edge = outEdge;
		            break;
		         }
		      }
		      if (edge == null)
		         // create a new edge
		         edge = graph.addEdge(from, to);
		      return edge;
		   }
	
   /**
    * searches about mappings between the current tran and program or resource
    * and links the program to resource by adding edge between them
    * 
    * @param stmtRid
    * @param paraNode
    * @param proxy
    * @param stmtType
    * @return true if the transaction is mapped to a program
    */
   private boolean searchMappBetweenTransactionAndProgram(String stmtRid, TSENode paraNode, Vertex proxy,
         String stmtType) {
      // Each TranMapping edge leads to one mapped program proxy, and every one of them gets
      // linked.
      Iterator<Vertex> it = proxy.getVertices(Direction.OUT, TRANSACTION_MAPPING_EDGE).iterator();
      TSEEdge edge;
      boolean isMapped = false;
      for (; it.hasNext();) {
         Vertex mappedPrgProxyV = it.next();
         String programName = mappedPrgProxyV.getProperty("name");
         L.debug("transaction is mapped with program "+programName);
         // A mapping back to the analyzed program is drawn as a loop to the first drawn paragraph.
         // paraNodes is not empty here, because paraNode came from paragraphNodes, which is filled
         // together with paraNodes.
         if (inputProgramName.equalsIgnoreCase(programName)) {
            // link to first paragraph
            TSENode firstParagraph = paraNodes.get(0);
            edge = GraphUtils.getOrCreateEdge(graphManager, paraNode, firstParagraph, stmtRid, stmtType);
            edge.setAttribute(EDGE_DIRECTION, DIRECTION.RIGHT_TO_RIGHT);
         } else {
            // link to program node
            TSENode mappedPrgNode = getOrCreateTSNode(mappedPrgProxyV, null, true);
            if (mappedPrgNode == null) {
               L.warn("ts node for mapped program not found");
            } else {
               edge = GraphUtils.getOrCreateEdge(graphManager, paraNode, mappedPrgNode, stmtRid, stmtType);
               edge.setAttribute(EDGE_DIRECTION, DIRECTION.RIGHT_TO_LEFT);
            }
         }
         // Any mapping counts, even one whose program node could not be created, and in that case
         // the transaction itself is not drawn.
         isMapped = true;
      }
      return isMapped;
   }

	/**
	 * Draws an edge with no statement id from the logical segment node to the physical one;
	 * buildConnectivityMap follows it backwards to place the physical node.
	 */
	private void linkToAnoterResource(Vertex v, TSENode node) {
		TSENode physicalNode = getOrCreateTSNode(v, null, false);
		GraphUtils.getOrCreateEdge(graphManager, node, physicalNode, null,
				ResourceLink.FAKE_STMT_TYPE_IMS_LOGIC_TO_PHYSIC_SEGMENT_STRING);
	}

   /**
    * to add ext resource to graph
    * 
    * @param info
    * @param ttype
    */
   private TSENode addExtResourceNode(String[] info, ExtCallTargetType ttype) {
      String tgName = info[4];
      String location = info[5];
      String pType = info[7];

      String addinfo = info[10];

      // Column 10 holds a program-id prefix; for example, prefix P1 and target E1 give the node
      // name P1-E1.
      if (addinfo != null)
         // add program-id to target name
         tgName = addinfo.concat("-").concat(tgName);

      ExtCallLocationType locationType = ExtCallLocationType.getLocType(Integer.valueOf(info[6]));

      // Column 7 refines a generic program target: the COBOL type id makes it a COBOL program and
      // any other id a PL/I one. A null type keeps the target generic.
      if (pType != null && ttype.equals(ExtCallTargetType.PROGRAM)) {
         ttype = String.valueOf(ProgramType.COBOL.getProgramTypeId()).equals(pType) ? ExtCallTargetType.PROGRAM_COBOL
               : ExtCallTargetType.PROGRAM_PLI;
      }

      TSENode node = getOrCreateExtNode(tgName, ttype.getDescription(), ttype.getTSType(), location,
            locationType.getDescription(), pType);
      // resNodes is a list, so the contains check keeps each node in it once.
      if (!resNodes.contains(node))
         resNodes.add(node);
      return node;
   }

   /**
    * to add resource to graph and link it to the paragraph node
    * 
    * @param paraNode
    * @param stmtRid
    * @param stmtType
    * @param resV
    * @param dsName
    * @param bRead
    */
   private TSENode addResourceNode(TSENode paraNode, String stmtRid, String stmtType, Vertex resV, String dsName,
         Integer bRead) {

      // creates ts resource node or retrieve node according to the global id
      TSENode node = getOrCreateTSNode(resV, dsName, false);
      // bRead is unboxed in the test below, so it must not be null; every caller here passes a
      // parsed Integer.
      TSEEdge edge = GraphUtils.linkResourceNode(graphManager, paraNode, node, stmtRid, stmtType, bRead);
      
      if ((bRead != 0) && (2 != bRead))
         // access other than 0 and 2: left to right
         edge.setAttribute(EDGE_DIRECTION, DIRECTION.LEFT_TO_RIGHT);
      else
         // access 0 or 2: right to left
         edge.setAttribute(EDGE_DIRECTION, DIRECTION.RIGHT_TO_LEFT);

      return node;
   }

   @Override
   protected TSENode getOrCreateTSNode(Vertex proxyV, String fileName, boolean isPrg) {

      // The parent does the lookup or creation; this override only enlists the node for the
      // resource-column layout.
      TSENode node = super.getOrCreateTSNode(proxyV, fileName, isPrg);
      // Every node this returns is added to resNodes once, program nodes included.
      if (!resNodes.contains(node))
         resNodes.add(node);

      return node;
   }

   /**
    * add program calls
    * 
    * @param callEdge
    * @param proxyVertex
    */
   private void drawCallEdge(Edge callEdge, Vertex proxyVertex) {
      // The edge's prgUsage property points at the usage vertex. Only usages of class
      // ProgramUsageInfo lead to a statement, and so to a calling paragraph.
      OrientVertex prgUsageV = callEdge.getProperty("prgUsage");
      if (prgUsageV.getProperty("@class").equals(PROG_USAGE_INFO_VERTEX)) {
         // The first statement linked by UsesPUI is taken as the call site; its
         // codeBlockOrdinalNumber is the paragraph key.
         OrientVertex stmtV = (OrientVertex) prgUsageV.getVertices(Direction.IN,
               "UsesPUI").iterator().next();
         String stmtRid = stmtV.getId().toString();
         String stmtTpe = stmtV.getProperty("typeId");

         Integer cbOrdinalNumber = stmtV.getProperty("codeBlockOrdinalNumber");
         TSENode paraNode = paragraphNodes.get(cbOrdinalNumber);
         if (paraNode == null) {
            L.debug("statement hasn't paragraph information");
            return;
         }
         // draw it 
         // get ts node indexed by proxy id
			TSENode prgNode = getOrCreateTSNode(proxyVertex, null, true);

         TSEEdge edge = GraphUtils.getOrCreateEdge(graphManager, paraNode, prgNode, stmtRid, stmtTpe);
         // Calls attach on the paragraph's right and the program's left, like other resource
         // links.
         edge.setAttribute(EDGE_DIRECTION, DIRECTION.RIGHT_TO_LEFT);
      } else {
         L.debug("ignore call between programs via CICS");
         return;
      }

   }

   /**
    * get existing edge between the two nodes and with the given attributes value (all of them)
    * 
    * @param parent
    * @param childTS
    * @param stmtType
    * @param color
    * @return null if no edge exist
    */
   private TSEEdge getEdgeIfExists(TSENode parent, TSENode childTS, String stmtType, TSEColor color) {
      TSEEdge edgeResult = null;

      // Searches parent's out edges for one to childTS with this STMT_TYPE. With a null colour the
      // first match is returned. Otherwise the colour must also match, and because the loop keeps
      // going, the last such match in out-edge order is returned.
      List<TSEEdge> outs = parent.outEdges();
      for (TSEEdge edge : outs) {
         if (edge.getTargetNode().equals(childTS))
            // edge must match the edge type and, when given, the color
            if (edge.hasAttribute("STMT_TYPE")
                  && stmtType.equals((String) edge.getAttributeValue("STMT_TYPE")))
               if (color == null) {
                  edgeResult = edge;
                  break;
               } else if (edge.hasAttribute("Color") && color.equals((TSEColor) edge.getAttributeValue("Color"))) {
                  edgeResult = edge;
               }
      }

      return edgeResult;
   }

   /**
    * make File selection attribute for node or edge
    * 
    * @param nodeOrEdge
    * @param fileName
    * @param fileType
    * @param positionInfos
    */
   private void makeFileAttribute(TSGraphMember nodeOrEdge, String fileName, String fileType, String... positionInfos) {
      // Wraps file name, type and positions in a TextSelectionInFile and passes it to the shared
      // helper that stores it on the node or edge.
      TextSelectionInFile infoSel = new TextSelectionInFile(fileName, fileType, positionInfos);

      com.ez.cobol.callgraph.utils.Utils.setFileAttribute(nodeOrEdge, infoSel);
   }

   /**
    * check callee program type
    * 
    * @param ancestor
    * @param prgTypeIdString
    * @return true if the callee is not an SCL procedure and the ancestor is not empty
    */
   private boolean useAncestorInformation(String ancestor, String prgTypeIdString) {

      // filterNullValue is tested first, so an ancestor it maps to null gives false before isEmpty
      // is checked on the raw text.
      if (MappingConstants.SCL_Procedure_Type_STRING.equals(prgTypeIdString))
         return false;
      else {
         return com.ez.mainframe.data.utils.Utils.filterNullValue(ancestor) != null && !ancestor.isEmpty();
      }
   }

   /**
    * get paragraph/procedure type to use for legend based on program type
    * 
    * @param prgTypeId
    * @return
    */
   protected static IGraphNodeLegendInfo getParaTypeByPrgType(int prgTypeId) {

      ProgFlowNodeLegendInfo info = null;
      // Codes 1 and 9 map to paragraphs, 2 to procedures, and 3 and 10 to subroutines; any other
      // code yields null. loadGraph dereferences the result, so only these codes work as program
      // types there.
      switch (prgTypeId) {
         case 1:
            info = ProgFlowNodeLegendInfo.PARAGRAPH;
            break;
         case 2:
            info = ProgFlowNodeLegendInfo.PROCEDURE;
            break;
         case 3:
            info = ProgFlowNodeLegendInfo.SUBROUTINE;
            break;
         case 9:
            info = ProgFlowNodeLegendInfo.PARAGRAPH;
            break;
         case 10:
            info = ProgFlowNodeLegendInfo.SUBROUTINE;
            break;
         default:
            break;
      }

      return info;
   }

   protected static IGraphNodeLegendInfo getParaTypeByPrgType(String prgType) {
      // Non-numeric text makes parseInt throw NumberFormatException.
      Integer prgTypeId = Integer.parseInt(prgType);
      return getParaTypeByPrgType(prgTypeId.intValue());
   }

   /**
    * initialisation of the elements of the graph
    * 
    */
   @Override
   protected void initGraph() {
      // Builders already on the graph manager are reused; new ones are created and registered only
      // when missing, so the manager and this model share the same builders.
      super.initGraph();

      nodeBuilder = (TSNodeBuilder) graphManager.getNodeBuilder();

      if (nodeBuilder == null) {
         nodeBuilder = new TSNodeBuilder();
         graphManager.setNodeBuilder(nodeBuilder);
      }

      edgeBuilder = (TSEdgeBuilder) graphManager.getEdgeBuilder();

      if (edgeBuilder == null) {
         edgeBuilder = new TSEdgeBuilder();
         graphManager.setEdgeBuilder(edgeBuilder);
      }

      // The defaults below apply to nodes that this builder makes later: background colour, a
      // rounded-rectangle shape and resizability mode 3.
      nodeBuilder.setAttribute("Background_Color", TSEColor.darkGreen);

      nodeBuilder.setShape(TSPolygonShape.getInstance("rrect"));
      nodeBuilder.setResizability(3);

      TSCompositeNodeUI nodeUI = (TSCompositeNodeUI) nodeBuilder.getNodeUI();

      if (nodeUI == null)
         nodeUI = new TSCompositeNodeUI();

      TSTextUIElement imgTextElement = new TSTextUIElement();

      // $tag() shows the node's tag as label text; colour and font come from each node's
      // Text_Color and Text_Font attributes.
      imgTextElement.setText("$tag()");

      imgTextElement.setName("imgTextElement");
      nodeUI.getStyle().setProperty(imgTextElement, "TEXT_COLOR", "<Text_Color>");
      nodeUI.getStyle().setProperty(imgTextElement, "TEXT_FONT", "<Text_Font>");
      nodeUI.getStyle().setProperty(imgTextElement, "HORIZONTAL_JUSTIFICATION", 2);

      TSImageUIElement imgElement = new TSImageUIElement("image", new TSUIElementPoint(-.5, 0, .5, 0),
            new TSUIElementPoint(.5, 0, -.5, 0));

      // set tight width and height
      nodeUI.getStyle().setProperty(imgElement, "TIGHT_WIDTH", 40.0D);
      nodeUI.getStyle().setProperty(imgElement, "TIGHT_HEIGHT", 40.0D);

      // The splitter joins the 40 by 40 image element and the label into one composite.
      TSSplitterUIElement splitterElement = new TSSplitterUIElement("splitter", imgElement, imgTextElement);

      nodeUI.getStyle().setProperty(splitterElement, "FIXED_ELEMENT_LOCATION", new Integer(0));
   }

   /**
    * the method that initiate custom layout
    * 
    */

   public void customLayout() {
      // Manual placement comes first: customTSLayout sets node centers and sizes. The hierarchical
      // tailor then records edge attachment sides in inputData, and doRouting routes edges with
      // node positions fixed, so the manual placement is kept.
      TSEAllOptionsServiceInputData inputData = new TSEAllOptionsServiceInputData(graphManager);

      customTSLayout();

      TSHierarchicalLayoutInputTailor hierTailor = new TSHierarchicalLayoutInputTailor(inputData, graph);

      hierTailor.setAsCurrentLayoutStyle();

      List<TSEdge> edges = graph.edges();
      DIRECTION dir;
      for (TSEdge edge : edges) {
         // Sides are 1 for left and 2 for right, as the enum names show; an edge with no direction
         // keeps the tailor's defaults.
         dir = (DIRECTION) edge.getAttributeValue(EDGE_DIRECTION);

         if (dir != null) {
            switch (dir) {
               case LEFT_TO_LEFT:
                  hierTailor.setSourceAttachmentSide((TSDEdge) edge, 1);
                  hierTailor.setTargetAttachmentSide((TSDEdge) edge, 1);
                  break;
               case LEFT_TO_RIGHT:
                  hierTailor.setSourceAttachmentSide((TSDEdge) edge, 1);
                  hierTailor.setTargetAttachmentSide((TSDEdge) edge, 2);
                  break;
               case RIGHT_TO_LEFT:
                  hierTailor.setSourceAttachmentSide((TSDEdge) edge, 2);
                  hierTailor.setTargetAttachmentSide((TSDEdge) edge, 1);
                  break;
               case RIGHT_TO_RIGHT:
                  hierTailor.setSourceAttachmentSide((TSDEdge) edge, 2);
                  hierTailor.setTargetAttachmentSide((TSDEdge) edge, 2);
                  break;
               default:
                  hierTailor.setSourceAttachmentSide((TSDEdge) edge, 4);
                  hierTailor.setTargetAttachmentSide((TSDEdge) edge, 8);
                  break;
            }

         }
      }

      doRouting(inputData);
   }

   /**
    * Lays out each nested PCB graph hierarchically through a command sent to the current canvas,
    * which must be a TSSwingCanvas. It then places and routes the main graph the same way
    * customLayout does, so the two direction switches must stay in step.
    */
   public void customIMSHierarchicalLayout() {
      TSEAllOptionsServiceInputData inputData = new TSEAllOptionsServiceInputData(graphManager);
	   
		TSCommand layoutCommand = null;
		TSSwingCanvas canvas = (TSSwingCanvas) graphManager.getCurrentCanvas();
		
		//Nested layout
		List<TSEGraph> graphList = new LinkedList<TSEGraph>();
	    TSENestingManager.buildAllNestedGraphList(graph, graphList, false);
	    for (Iterator iterator = graphList.iterator(); iterator.hasNext();) {
			TSEGraph nestedGraph = (TSEGraph) iterator.next();
			
			TSHierarchicalLayoutInputTailor nestedTailor = new TSHierarchicalLayoutInputTailor(inputData, nestedGraph);
			nestedTailor.setGraph(nestedGraph);
			nestedTailor.setAsCurrentLayoutStyle();
		   }
	    
		layoutCommand = new TSELayoutCommand(canvas, inputData);
		// set the action as coalesced
		layoutCommand.setCoalesced(true);
		// run the layout!
		canvas.getCommandManager().transmit(layoutCommand);
	    
		 //Main Graph Layout
	      customTSLayout();

	      TSHierarchicalLayoutInputTailor hierTailor = new TSHierarchicalLayoutInputTailor(inputData, graph);

	      hierTailor.setAsCurrentLayoutStyle();

	      List<TSEdge> edges = graph.edges();
	      DIRECTION dir;
	      for (TSEdge edge : edges) {
	         dir = (DIRECTION) edge.getAttributeValue(EDGE_DIRECTION);

	         if (dir != null) {
	            switch (dir) {
	               case LEFT_TO_LEFT:
	                  hierTailor.setSourceAttachmentSide((TSDEdge) edge, 1);
	                  hierTailor.setTargetAttachmentSide((TSDEdge) edge, 1);
	                  break;
	               case LEFT_TO_RIGHT:
	                  hierTailor.setSourceAttachmentSide((TSDEdge) edge, 1);
	                  hierTailor.setTargetAttachmentSide((TSDEdge) edge, 2);
	                  break;
	               case RIGHT_TO_LEFT:
	                  hierTailor.setSourceAttachmentSide((TSDEdge) edge, 2);
	                  hierTailor.setTargetAttachmentSide((TSDEdge) edge, 1);
	                  break;
	               case RIGHT_TO_RIGHT:
	                  hierTailor.setSourceAttachmentSide((TSDEdge) edge, 2);
	                  hierTailor.setTargetAttachmentSide((TSDEdge) edge, 2);
	                  break;
	               default:
	                  hierTailor.setSourceAttachmentSide((TSDEdge) edge, 4);
	                  hierTailor.setTargetAttachmentSide((TSDEdge) edge, 8);
	                  break;
	            }

	         }
	      }
	      
	      doRouting(inputData);
   }
   
   /**
    * performs the end routing
    * 
    * @param inputData
    */
   private void doRouting(TSEAllOptionsServiceInputData inputData) {
      // Routing only: fixed positions keep every node where customTSLayout put it, sizes may
      // change, and only the main display graph's edges are routed.
      TSLayoutProxy layoutProxy = new TSLayoutProxy();
      TSRoutingInputTailor routingInputTailor = new TSRoutingInputTailor(inputData, graphManager);

      routingInputTailor.setFixedPositions(true);
      routingInputTailor.setFixedSizes(false);

      routingInputTailor.setEdgeList(graphManager.getMainDisplayGraph().edges());
      routingInputTailor.setAsCurrentOperation();

      TSServiceOutputData outputData = new TSServiceOutputData();
      layoutProxy.run(inputData, outputData);

      TSEApplyLayoutResults applyResult = new TSEApplyLayoutResults();
      applyResult.apply(inputData, outputData);
   }

   /**
    * the method to compute the custom layout
    * 
    */
   private void customTSLayout() {
      // Must run before resource positions are computed, because it sets the paragraph centers and
      // the para attribute that buildConnectivityMap looks for.
      Map<Double, TSENode> paraCenters = positionParagraphNodes();
      Map<Double, List<TSENode>> resPositions = new HashMap<Double, List<TSENode>>();
      TSConstSize resNodeSize = null;

      // compute resources position
      for (TSENode resNode : resNodes) {
         // Candidate Y values are the centers of the paragraphs with the most edges to this node.
         List<Double> ry = computeResourcePosition(resNode);

         // keep the size of the widest resource node
         if (resNodeSize == null)
            resNodeSize = resNode.getSize();
         else if (resNodeSize.getWidth() < resNode.getWidth())
            resNodeSize = resNode.getSize();

         // make the node fit the layout
         resNode.setResizability(16777216);
         // A node goes to the first candidate Y that no resource holds yet; if every candidate is
         // taken, it joins the last one. For example, with candidates -63 and -126 where -63
         // already holds a node, it is placed at -126. Candidate order follows the HashMap built
         // in computeResourcePosition.
         for (Double yPos : ry) {
            double yKey = yPos.doubleValue();
            List<TSENode> nodes = resPositions.get(yKey);
            if (nodes != null)
            {
               // indexOf gives this Y's position among the candidates; a taken candidate that is
               // not the last is skipped.
               if (ry.size() - 1 != ry.indexOf(Double.valueOf(yKey)))
                  continue;
            }
            if (nodes == null)
               nodes = new ArrayList<TSENode>();

            resPositions.put(yKey, nodes);
            nodes.add(resNode);
            break;
         }
      }
      // resNodeSize is null only when resNodes is empty, and positionResources then finds no
      // resource lists to size.
      positionResources(paraCenters, resPositions, resNodeSize);
   }

   /**
    * compute a vertical stacking for paragraphs keeping care not to superposing many edges in the same space
    * 
    * @return paragraph nodes keyed by their center Y values
    */
   private Map<Double, TSENode> positionParagraphNodes() {
      // Walks paraNodes in creation order, lowering y by 60 plus one unit per edge before setting
      // the center, and by one unit per edge again after it. For example, a first paragraph with 3
      // edges gets center -63 and leaves y at -66, and a next one with no edges gets -126. More
      // edges give more room for their attachment points.
      double y = 0;

      // node to be used with maximum width in graph for uniform nodes width
      TSConstSize nodeS = null;

      for (TSENode paraNode : paraNodes) {
         int edgeCount = paraNode.inEdges().size();
         edgeCount += paraNode.outEdges().size();

         // expand dimension definition while more edges exits for creating
         // anough edge spacing
         y -= minVerticalParagraphSpace + edgeCount * paragraphEdgeSpacingCoeficient;
         paraNode.setCenter(0, y);
         paraNode.setAttribute("para", true);
         y -= edgeCount * paragraphEdgeSpacingCoeficient;

         TSConstSize paraS = paraNode.getSize();
         if (nodeS == null)
            nodeS = paraS;
         else if (nodeS.getWidth() < paraS.getWidth())
            nodeS = paraS;
      }
      // nodeS is the size of the widest paragraph; with no paragraphs it stays null, and
      // adjustParaSizes then has nothing to resize.
      return adjustParaSizes(nodeS);
   }

   /**
    * set all paragraph nodes to the same width and same minimum height
    * 
    * @param maxWidthSize
    */
   private Map<Double, TSENode> adjustParaSizes(TSConstSize maxWidthSize) {

      Map<Double, TSENode> centers = new HashMap<Double, TSENode>();

      for (TSENode paraNode : paraNodes) {
         // Centers are unique map keys, because positionParagraphNodes moves at least 60 units
         // between paragraphs.
         paraNode.setSize(new TSConstSize(maxWidthSize.getWidth(), Math.max(paraNode.getHeight(), minParagraphHeightNode)));
         double ycenter = paraNode.getCenterY();
         centers.put(ycenter, paraNode);
         paraNode.setResizability(16777216);
      }

      return centers;
   }

   /**
    * group all resources associated with a paragraph and position them
    * 
    * @param paraCenters
    * @param resPositions
    * @param resNodeSize
    */
   private void positionResources(Map<Double, TSENode> paraCenters, Map<Double, List<TSENode>> resPositions,
         TSConstSize resNodeSize) {
      // An ascending sort puts the most negative center first, which is the last paragraph in
      // paraNodes. The walk below then raises y by 60 per placed item, which keeps the paragraphs'
      // relative order.
      List<Double> paraPos = new ArrayList<Double>( paraCenters.keySet() );
      // sort paragraphs y pos os to have display from top to bottom
      Collections.sort(paraPos);

      // Local copy of the 60-unit spacing used for this pass.
      int minVerticalParagraphSpace = 60;
      // current free Y to be used for nodes
      double y = 0;

      for (Double paray : paraPos) {

         TSENode paraNode = paraCenters.remove(paray);

         // Resources keyed at this paragraph's center. Resources keyed at 0 by
         // computeResourcePosition match no center, since every center is negative, and keep their
         // position.
         List<TSENode> resNodes = resPositions.remove(paray);
         // For the first paragraph y is still 0, so the walk starts from that paragraph's own
         // center.
         if (y == 0)
            y = paraNode.getCenterY();

         if (resNodes != null) {

            // Resources stack at increasing Y in the column at X 400, 60 apart, each as wide as
            // the widest resource and at least as tall as the paragraph or 40. The paragraph moves
            // to the middle resource's Y. With 3 resources nDispl is 1, so resources sit at y,
            // y+60 and y+120 and the paragraph at y+60; with 2, the paragraph aligns with the
            // second.
            int maxDispl = resNodes.size();
            int nDispl = maxDispl / 2;
            int i = 0;

            for (TSENode node : resNodes) {
					node.setSize(new TSConstSize(resNodeSize.getWidth(), Math.max(paraNode.getHeight(), minResHeightNode)));
               node.setCenter(resXDisplacement, y);
               // recenter paragraph relative to resources
               if (i == nDispl)
                  paraNode.setCenterY(y);
               y += minVerticalParagraphSpace;
               i++;
            }

         } else {
            // A paragraph with no resources takes the next free Y.
            paraNode.setCenterY(y);
            y += minVerticalParagraphSpace;
         }
      }
   }

   /**
    * computes the resource level computed as the max level of all paragraphs nodes to which resNode is
    * connected where level is number of edges between paragraph and resources
    * 
    * @param resNode
    * @return position ( double )
    */
   private List<Double> computeResourcePosition(TSENode resNode) {

      // Level is the number of edges between this node and one paragraph, and the result lists
      // every paragraph center sharing the highest level. For example, two edges to the paragraph
      // at -63 and one to the paragraph at -126 give [-63]; ties return all tied centers. If no
      // paragraph is reached, [0] is returned.
      List<Double> positions = new ArrayList<Double>();
      // map of level keyd by the paragraph nodes y position
      Map<Double, Integer> posMap = new HashMap<Double, Integer>();

      // compute connectivity for incoming and outgoing edges
      buildConnectivityMap(resNode, posMap, true);
      buildConnectivityMap(resNode, posMap, false);
      int maxLevel = -1;
      for (Double key : posMap.keySet()) {
         double y = key.doubleValue();
         int level = posMap.get(y).intValue();
         if (level > maxLevel)
            maxLevel = level;
      }

      for (Double key : posMap.keySet()) {
         double y = key;
         int level = posMap.get(y).intValue();
         if (level == maxLevel)
            positions.add(y);
      }

      if (positions.isEmpty()) {
         positions.add(0d);
      }
      return positions;
   }

   /**
    * Counts the edges in one direction between resNode and nodes marked para, keyed by paragraph
    * center Y. For a linked node, which is a logical IMS segment, it counts that node's own
    * paragraph edges in both directions instead.
    */
   private void buildConnectivityMap(TSENode resNode, Map<Double, Integer> posMap, boolean inDirection) {
      TSENode node;

      List edgeList = null;

      if (inDirection) {
         // incoming edges
         edgeList = resNode.inEdges();
      } else {
         // outgoing edges
         edgeList = resNode.outEdges();
      }

      for (Object oEdge : edgeList) {
         TSEEdge edge = (TSEEdge) oEdge;
         node = null;

         if (inDirection) {
            node = (TSENode) edge.getSourceNode();
         } else {
            node = (TSENode) edge.getTargetNode();
         }

         if (node.hasAttribute("para") && ((Boolean) node.getAttributeValue("para")).booleanValue()) {
            double ny = node.getCenterY();
            Integer edgeCount = posMap.get(ny);
            if (edgeCount == null) {
               edgeCount = new Integer(1);
               posMap.put(ny, edgeCount);
            } else
               posMap.put(ny, edgeCount + 1);
         }

         else if (node.hasAttribute("linked") && ((Boolean) node.getAttributeValue("linked")).booleanValue()) {
            Map<Double, Integer> parentPosMap = new HashMap<Double, Integer>();
            buildConnectivityMap(node, parentPosMap, true);
            buildConnectivityMap(node, parentPosMap, false);
            // putAll replaces counts rather than adding to them, so a Y already counted takes the
            // linked node's count.
            posMap.putAll(parentPosMap);
         }
      }
   }

   /**
    * updates TS model to reflect model state after user operation
    */
   @Override
   public void updateDrawing() {

      // setNodeUI is applied to every node in the graph and then to the nodes held in
      // hideOrHideFromGraph, so hidden nodes are restyled too.
      List<TSENode> nodes = graph.nodes();

      if (nodes != null)
         for (TSENode node : nodes)
            setNodeUI(node);

      TSDGraph hide = graph.hideOrHideFromGraph;

      if (hide != null) {
         nodes = hide.nodes();
         if (nodes != null)
            for (TSENode node : nodes)
               setNodeUI(node);
      }

   }

   /**
    * Drops only links and programPaths; the drawing and the node maps are left as they are.
    */
   public void clear() {
      links = null;
      programPaths = null;
   }

   @Override
   protected OrientExtendedGraph getOrientDbg() {

      // Opens a connection lazily after loadGraph has released its own, reading env from the
      // context again if it was cleared; dispose releases what this opens.
      if (dbg == null) {
         // get env from the analysis context
         if (env == null)
            env = (Properties) analysis.getContextValue("env");

         dbg = ConnectionUtils.getNoTxGraph(env);
      }
      return dbg;
   }

   @Override
   protected OrientExtendedGraph getOrientDbg(String prjName) {
      // the project name is ignored, the analysis connection is used
      return getOrientDbg();
   }

   @Override
   public void dispose() {
      // empty it
      analysis = null;
      links = null;
      programPaths = null;
      edgeBuilder = null;
      nodeBuilder = null;
      inputObjType = null;

      // The release runs inside a try, so a failure is logged and the fields are still nulled in
      // finally. super.dispose runs last, after this class has dropped its own references.
      try {
         if (dbg != null)
            ConnectionUtils.releaseGraph(dbg, env);
      } catch (Exception e) {
         L.error( "while clearing", e); //$NON-NLS-1$
      } finally {
         env = null;
         dbg = null;
      }

      if (paragraphNodes != null) {
         paragraphNodes.clear();
         paragraphNodes = null;
      }

      if (paraNodes != null) {
         paraNodes.clear();
         paraNodes = null;
      }

      super.dispose();
   }

   /**
    * Null before loadGraph has built it and after dispose.
    */
   EZObjectType getInputTypeObj() {
      return inputObjType;
   }

   /**
    * Both values come from the input program whatever edge is passed, so this must be called
    * between loadGraph and dispose.
    */
   protected String[] getInputNameAndPath(TSEdge e) {
      return new String[] { (String) getInputTypeObj().getProperty("program name"),
            (String) getInputTypeObj().getProperty("program_path") };

   }

   /**
    * Writes a text description of the graph to pathSelected/fileName.txt or a name with _x
    * suffixes. When the system property test equals full, it appends under a banner; otherwise it
    * writes with a plain header.
    */
   public void writeGraphToFile(TSEGraph graph, String fileName, String pathSelected) {
      String pathToWrite = pathSelected + "/" + fileName + ".txt";
      String newLine = System.getProperty("line.separator");

      FileWriter fw = null;
      try {
         // If name.txt exists, _x is appended until a name is free, then one _x is stripped, which
         // gives the last existing file in the chain. With a.txt and a_x.txt present, output is
         // appended to a_x.txt; with a.txt absent, to a.txt.
         if ("full".equals(System.getProperty("test"))) {
            boolean found = false;
            File firstProg = new File(pathToWrite);
            if (firstProg.exists() && firstProg.isDirectory() == false) {

               // find the first version of file that doesnt exist
               while (found == false) {
                  pathToWrite = pathToWrite.substring(0, pathToWrite.indexOf(".txt")) + "_x.txt";
                  File f = new File(pathToWrite);

                  if (f.exists() && !f.isDirectory())
                     continue;
                  else
                     found = true;
               }

               pathToWrite = pathToWrite.substring(0, pathToWrite.indexOf(".txt") - 2) + ".txt";
            }

            fw = new FileWriter(pathToWrite, true);

            fw.write(newLine);
            fw.write("Program name :" + fileName);
            fw.write(newLine);
            fw.write("*************************************************** GRAPH DESCRIPTION"
                  + " *************************************************");
            fw.write(newLine);

         } else {

            // Here the first free name in the chain is kept: with a.txt present and a_x.txt absent
            // the graph goes to a_x.txt, and with a.txt absent it goes to a.txt.
            boolean found = false;
            File firstProg = new File(pathToWrite);
            if (firstProg.exists() && firstProg.isDirectory() == false) {
               // find the first version of file that doesnt exist
               while (found == false) {
                  pathToWrite = pathToWrite.substring(0, pathToWrite.indexOf(".txt")) + "_x.txt";
                  File f = new File(pathToWrite);
                  if (f.exists() && !f.isDirectory())
                     continue;
                  else
                     found = true;

               }

            }

            File file = new File(pathToWrite);

            if (file.delete())
               L.info("File was refreshed.");
            fw = new FileWriter(file, true);
            fw.write("Program name : " + fileName);
            fw.write(newLine);
            fw.write(newLine);
         }

         List<TSENode> graphNodes = graph.nodes();

         // sort nodes
         // Nodes and edge lines are sorted so repeated runs write the same output.
         Collections.sort(graphNodes, new TSENodeComparator());

         for (TSENode node : graphNodes) {

            String name = node.getText();

            fw.write(newLine);
            fw.write(name);

            // Each attribute is written as name:value, except FILE, which becomes file name and
            // program type lines, and the seven internal names below, which are skipped.
            Iterator allAttrNames = node.getAttributeNames().iterator();
            while (allAttrNames.hasNext()) {
               Object attrName = allAttrNames.next();
               if (attrName.toString().equals("FILE")) {
                  Set<TextSelectionInFile> locations = (Set<TextSelectionInFile>) node.getAttributeValue("FILE"); //$NON-NLS-1$

                  if (locations != null) {

                     Iterator<TextSelectionInFile> it = locations.iterator();
                     while (it.hasNext()) {
                        TextSelectionInFile tsf = it.next();
                        fw.write(newLine);
                        // Only the part after the last backslash is kept, so C:\src\PROG.cbl
                        // becomes PROG.cbl.
                        fw.write("File name :"
                              + tsf.getFileName().substring(tsf.getFileName().lastIndexOf("\\") + 1));
                        fw.write(newLine);
                        fw.write("Program type :" + tsf.getPrgType());
                        fw.write(newLine);
                     }
                  }

               } else {
                  if (attrName.toString().trim().equals(SCREEN_OCCUR_ID_ATTRIBUTE)
                        || attrName.toString().trim().equals(SCREEN_ID)
                        || attrName.toString().trim().equals(BOUNDS)
                        || attrName.toString().trim().equals(HAS_PROPERTIES_IN_PROPVIEW)
                        || attrName.toString().trim().equals(VERTEX_ID)
                        || attrName.toString().trim().equals(NODE_MAINFRAME)
                        || attrName.toString().trim().equals(APPLICABLE_INPUT)) {
                     continue;
                  } else {
                     fw.write(newLine);
                     fw.write(attrName + ":"
                           + node.getAttributeValue(attrName.toString()).toString());
                  }
               }
            }

            List<TSEEdge> inEdges = node.inEdges();
            fw.write(newLine);
            fw.write(newLine);
            fw.write("The in edges :");
            writeEdge(inEdges, node, fw);

            List<TSEEdge> outEdges = node.outEdges();
            fw.write(newLine);
            fw.write("The out edges :");
            writeEdge(outEdges, node, fw);
            fw.write(newLine);
         }

         fw.close();

      } catch (IOException e) {
         // Write failures surface as an UncheckedIOException that names the target path.
         throw new UncheckedIOException("Couldn't write to file " + pathToWrite, e);
      } finally {
         if (fw != null)
            try {
               fw.close();
            } catch (IOException e) {
               L.error("Couldn't write to file");
            }
      }

   }

   /**
    * Writes one line per edge: statement type, direction, the node at the other end and colour,
    * followed by the edge's sorted file lines. The lines are then sorted so output does not depend
    * on edge order; an empty list writes none.
    */
   private void writeEdge(List<TSEEdge> edges, TSENode node, FileWriter fw) throws IOException {
      List<String> listToWrite = new ArrayList<String>();
      String newLine = System.getProperty("line.separator");
      if (edges.size() > 0) {
         fw.write(newLine);
         for (TSEEdge edge : edges) {
            String stmtType = "";
            DIRECTION edgeDirection = null;
            TSEColor color = null;
            if (edge.hasAttribute("STMT_TYPE"))
               stmtType = (String) edge.getAttributeValue("STMT_TYPE");
            if (edge.hasAttribute(EDGE_DIRECTION))
               edgeDirection = (DIRECTION) edge.getAttributeValue(EDGE_DIRECTION);
            if (edge.hasAttribute("Color"))
               color = (TSEColor) edge.getAttributeValue("Color");
            String theOtherNode = "";
            // getOtherNode gives the far end, so in-edges and out-edges both name the neighbouring
            // node.
            if (edge.getOtherNode(node) != null)
               theOtherNode = edge.getOtherNode(node).getText();
            StringBuilder value;
            StringBuilder edgeAttr = new StringBuilder();
            // The FILE attribute must hold a HashSet of TextSelectionInFile; each entry becomes a
            // tab-indented Program ... of type ... line.
            if (edge.hasAttribute("FILE")) {
               HashSet<TextSelectionInFile> textAttr = (HashSet<TextSelectionInFile>) edge
                     .getAttributeValue("FILE");
               List<String> fileAttrToWrite = new ArrayList<String>();
               for (TextSelectionInFile textLine : textAttr) {
                  fileAttrToWrite
                        .add("\t\tProgram "
                              + textLine.getFileName()
                                    .substring(textLine.getFileName().lastIndexOf("\\") + 1)
                              + " of type " + textLine.getPrgType());
               }
               Collections.sort(fileAttrToWrite);

               for (String val : fileAttrToWrite) {
                  edgeAttr.append(val);
                  edgeAttr.append(newLine);
               }

            }
            value = new StringBuilder();
            value.append("Statement Type: ");
            value.append(stmtType);
            value.append("  with direction : ");
            value.append(edgeDirection);
            value.append(" to ");
            value.append(theOtherNode);
            value.append(" with color ");
            value.append(color);
            value.append(newLine);
            value.append(edgeAttr);

            listToWrite.add(value.toString());
         }
         Collections.sort(listToWrite);
      } else {
         fw.write(" none");
         fw.write(newLine);
      }
      if (!listToWrite.isEmpty())
         for (String edge : listToWrite) {
            fw.write(edge);
            fw.write(newLine);
         }

   }

   @Override
   public List<TSEGraph> getGraphs() {
      // Main display graph first, then every nested graph, such as the PCB graphs built for the
      // IMS hierarchical view.
      List<TSEGraph> graphList = new ArrayList<TSEGraph>();
      graphList.add((TSEGraph) graphManager.getMainDisplayGraph());
      TSENestingManager.buildAllNestedGraphList(graph, graphList, false);
      return graphList;
   }
}
