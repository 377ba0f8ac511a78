/*
 * Builds a program-level impact diagram from an impact graph. For each (start id, end id) pair in
 * the analysis context, it walks every program-link path depth-first and turns each path node into
 * a drawing node. Consecutive drawn nodes are linked in the direction set by the forward flag.
 * Nodes are cached by a name key, so repeated ids and same-named data sets share one drawing node,
 * and the program id lists of accepted paths are recorded per pair. Those lists, together with the
 * disk folder or the in-memory graph and other context values, are packed into the input for the
 * variable-level analysis launched from the context-menu action. The database connection and
 * impact graph opened at construction are released in dispose, which deletes the disk folder's
 * parent once the shared disk counter drops to zero.
 */
package com.ez.graphs.viewer.callgraph.impact.prgLvl;

import com.ez.gdb.core.utils.ConnectionUtils;
import com.ez.graphs.viewer.callgraph.Activator;
import com.ez.graphs.viewer.callgraph.impact.ImpactAnnotatedGraphModel;
import com.ez.graphs.viewer.callgraph.impact.varLvl.ImpactVarLevelGraphAnalysis;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.graphs.viewer.odb.analysis.inputs.EZImpactVarLvlInputType;
import com.ez.graphs.viewer.odb.analysis.inputs.EZSourceImpactPathRestrictionIdSg;
import com.ez.graphs.viewer.odb.analysis.inputs.ImpactPrgLvlContext;
import com.ez.graphs.viewer.odb.impact.model.ExpandAtProgramLevel;
import com.ez.graphs.viewer.odb.impact.model.IStopTest;
import com.ez.graphs.viewer.odb.impact.model.ImpactGraph;
import com.ez.graphs.viewer.odb.impact.model.MGUtil;
import com.ez.graphs.viewer.odb.impact.model.Node;
import com.ez.graphs.viewer.odb.impact.model.PathHandler;
import com.ez.graphs.viewer.odb.impact.model.PrgDetector;
import com.ez.graphs.viewer.odb.impact.model.ProgramValue;
import com.ez.graphs.viewer.odb.impact.model.Value;
import com.ez.graphs.viewer.odb.impact.model.VertexValue;
import com.ez.graphs.viewer.odb.impact.model.disk.DiskGraph;
import com.ez.graphs.viewer.odb.utils.Utils;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.id.EZEntityID;
import com.ez.internal.utils.Pair;
import com.ez.internal.utils.Triplet;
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
import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.tomsawyer.graphicaldrawing.awt.TSESVGImage;
import com.tomsawyer.graphicaldrawing.builder.TSNodeBuilder;
import com.tomsawyer.interactive.TSInteractivePreferenceTailor;
import com.tomsawyer.interactive.command.TSCommand;
import com.tomsawyer.interactive.command.editing.TSBaseLayoutWorker;
import com.tomsawyer.interactive.command.editing.TSELayoutCommand;
import com.tomsawyer.interactive.command.editing.TSSwingLayoutWorker;
import com.tomsawyer.interactive.swing.TSSwingCanvas;
import com.tomsawyer.service.TSServiceInputData;
import com.tomsawyer.service.layout.TSLayoutInputTailor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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

public class ImpactPrgLevelGraphModel extends ImpactAnnotatedGraphModel {
	/** logger */
	private static final Logger L = LoggerFactory.getLogger(ImpactPrgLevelGraphModel.class);
	/**
	 * Attribute key under which every non-program node gets an empty map from id to node lists.
	 */
	private static final String PROGRAM_NODES_ATTRIBUTE = "programNodes";
	
	private Map<TSENode, List<TSENode>> dsToPrgNodes = new HashMap<TSENode, List<TSENode>>();
	/**
	 * Drawing nodes keyed by name key: the vertex name for DSName values, otherwise the impact
	 * node id as text, so data sets with the same name share one node.
	 */
	private Map<String, TSENode> dsNodes = new HashMap<String, TSENode>();
	/**
	 * Nodes grouped by level; createCustomHLayoutCommand walks these keys in ascending order.
	 */
	private Map<Integer, List<TSENode>> tsNodeLevels = new HashMap<Integer, List<TSENode>>();
	private Map<String, TSENode> varNodes = new HashMap<String, TSENode>();
	/**
	 * When set, the impact graph lives on disk in this folder and this model is counted in the
	 * shared "disk_count" counter.
	 */
	private File igFolder = null;
	private EZObjectType varLvlObjType;
	private Action varLvlGraphAction;
	/**
	 * Program id sequences of accepted paths, keyed by the (start id, end id) pair that was
	 * requested; each list holds only ids that produced a drawing node, and equal lists collapse
	 * into one set entry.
	 */
	private Map<Pair<Long,Long>, Set<List<Long>>> prgIdsMap = new HashMap<Pair<Long,Long>, Set<List<Long>>>();
	/**
	 * Same nodes as dsNodes, also keyed by each value's context id.
	 */
	private Map<String, TSNode> tsnodes = new HashMap<String, TSNode>();


	/**
	 * Constructor
	 * 
	 * @param graphManager
	 * @param analysis
	 */
	public ImpactPrgLevelGraphModel(AnalysisGraphManager graphManager, AbstractSharedAnalysis analysis) {
		this.graphManager = graphManager;
		// The analysis must be an ImpactPrgLevelGraphAnalysis, or this cast throws.
		this.analysis = (ImpactPrgLevelGraphAnalysis) analysis;

		// Needs graphManager and analysis already assigned, because it reads the node builder and
		// context values.
		initialize();
	}

	private void initialize() {
		if (!TSESVGImage.isBatikInitialized()) {
			TSESVGImage.initBatik();
		}
		TSNodeBuilder nodeBuilder = graphManager.getNodeBuilder();
		nodeBuilder.setResizability(3);
		nodeBuilder.setShape(new TSRoundedRectangleShape(0.2, true));
		nodeBuilder.setAttribute("Line_Width", 0.0);
		
		// A folder in the context takes precedence and the graph is opened from disk; otherwise
		// the in-memory impact graph from the context is used.
		igFolder = (File) analysis.getContextValue("ig folder");
		if (igFolder!=null) {
			ig = new DiskGraph(true, igFolder, null);
		} else {
			ig = (ImpactGraph) analysis.getContextValue("impact graph");
		}
		
		if (igFolder!=null) {
			// Each disk-backed model increments the shared counter; dispose decrements it, and the
			// model that brings it to zero deletes the folder's parent.
			AtomicInteger diskCount = (AtomicInteger) analysis.getContextValue("disk_count");
			diskCount.incrementAndGet();
		}

		// createOrientGraph throws if a connection already exists, so it can run only once per
		// model.
		createOrientGraph((Properties) analysis.getContextValue("env"));
	}

	/**
	 * Creates a fresh graph and clears the node caches and legend sets.
	 */
	private void initGraph() {
		/** Creates a new managed graph */
		graph = (TSEGraph) ((AnalysisGraphManager) graphManager).addGraph();

		// The caches must be emptied because getTSNode reuses any cached node, and stale entries
		// would point into the previous graph.
		outForGISV.clear();
		tsNodeLevels.clear();
		dsToPrgNodes.clear();
		varNodes.clear();
		dsNodes.clear();
		tsnodes.clear();
		
		// The legend sets are cleared in place and registered again, so the manager holds the same
		// instances that loading fills.
		nodeTypesSetForLegend.clear();
		graphManager.setAttribute("node types set for legend", nodeTypesSetForLegend);
		
		edgeTypesSetForLegend.clear();
		graphManager.setAttribute("edge types set for legend", edgeTypesSetForLegend);
		
		prgIdsMap.clear();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void loadGraph(final IProgressMonitor pmonitor) {
		/** Use this bundle's class loader as the thread's context class loader */
		Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
		// 200 ticks in total: each path pair takes a child of 100, and the annotation step takes
		// 10 of whatever remains.
		final SubMonitor monitor = SubMonitor.convert(pmonitor, 200);
		pmonitor.setTaskName(Messages.getString(ImpactPrgLevelGraphModel.class, "loading.graph"));

		initGraph();
		
		/** Turn off graph updating, until we're done adding nodes, edges, attributes */
		graphManager.startBatchProcessing(true);

		// Must be present in the context, because it is unboxed when the first edge is considered.
		Boolean forward = (Boolean) analysis.getContextValue("forward_key");

		List<Pair<Long, Long>> paths = (List<Pair<Long, Long>>) analysis.getContextListValue("paths");

		ImpactGraph ig = getImpactGraph();

		// Only checks whether at least one data source node exists; the loop stops at the first
		// one.
		boolean found = false;
		for (Iterator<Long> iterator = ig.getSpecialNodes(Value.DATA_SOURCE).iterator(); iterator.hasNext();) {
			Long l = iterator.next();
			found = true;
			break;
		}

		final boolean noDSNode = !found;

		// When the graph has data source nodes, traversal stops at any of them. When it has none,
		// traversal never stops early and handlePathOnNoExpand returns true.
		IStopTest stopTester = new IStopTest() {
			
			@Override
			public boolean shouldStop(Node node) {
				return noDSNode ? false : Value.DATA_SOURCE == node.value().type();
			}

			@Override
			public boolean handlePathOnNoExpand() {
				return noDSNode;
			}
			
		};
		
		ExpandAtProgramLevel level = new ExpandAtProgramLevel();
		final PrgDetector detector = new PrgDetector(ig);

		// Each pair is (start node id, required end node id); exploration begins only from the
		// start id.
		for (Pair<Long, Long> path : paths) {
			long start = System.currentTimeMillis();
			final List<Long> startList = new ArrayList<Long>();
			startList.add(path.getFirst());
			final Long lastLongNodeId = path.getSecond();

			PathHandler ph = new PathHandler() {

				@Override
				public void handlePath(List<Pair<Long, Long>> nodes, Pair<Long, Long> entryCycleNode) {
					// A path that enters a cycle is treated as ending at the cycle entry node
					// rather than at its last listed node.
					Long cycleNodeId = entryCycleNode != null ? entryCycleNode.getFirst() : null;

					Pair<Long, Long> last = nodes.get(nodes.size() - 1);
					Long lastNodeId = cycleNodeId != null ? cycleNodeId : last.getFirst();

					// A path is kept only if it ends at the requested end id and, when the graph
					// has data source nodes, that end is one of them. For example, with pair (5,
					// 9), a path ending at 7 is dropped.
					if (!lastNodeId.equals(lastLongNodeId)) {
						return;
					} else {
						if (!noDSNode && !isDatasource(lastNodeId)) {
							return;
						}
					}
					
					TSENode previousTsNode = null;
					Pair<Long, Long> key = new Pair<Long, Long>(path.getFirst(), lastLongNodeId);

					// The set is created on first use per pair, so later paths for the same pair
					// add to the same set.
					Set<List<Long>> prgIds = prgIdsMap.get(key);
					if (prgIds==null) {
						prgIds = new HashSet<List<Long>>();
						prgIdsMap.put(key, prgIds);
					}
					
					ArrayList<Long> prgList = new ArrayList<Long>();
					Long nId;
					TSENode tsNode;
					// Nodes for which getTSNode returns null (DD name proxies) are skipped, so the
					// edge bridges them. For example, the path A, proxy, B yields one edge between
					// A and B, and the list [A, B].
					for (Pair<Long, Long> pathNode : nodes) {
						nId  = pathNode.getFirst();
						
						tsNode = getTSNode(nId); 
						if (tsNode!=null) {
							if (previousTsNode!=null) {
								// we can have duplicate edges
		
								if (forward && !graph.hasEdge(previousTsNode, tsNode)) {
									graphManager.getEdgeBuilder().addEdge(graphManager, previousTsNode, tsNode);
								} else if (!forward && !graph.hasEdge(tsNode, previousTsNode)) {
									graphManager.getEdgeBuilder().addEdge(graphManager, tsNode, previousTsNode);
								}
							}
							prgList.add(nId);
							previousTsNode = tsNode;
						}
					}

					prgIds.add(prgList);
				}

				/**
				 * @param lastNodeId
				 * @return true if the node is one of the impact graph's data source nodes
				 */
				private boolean isDatasource(Long lastNodeId) {
					// A linear scan over the data source nodes on every call.
					Long l;
					for (Iterator<Long> iterator = ig.getSpecialNodes(Value.DATA_SOURCE).iterator(); iterator.hasNext();) {
						l = iterator.next();
						if (l.equals(lastNodeId)) {
							return true;
						}
					}
					return false;
				}

				@Override
				public void addPathInfo(Object info) {}
			};
			
			// Follows only PRG_LINK edges, expanding at program level, and reports each path to
			// the handler above.
			MGUtil.allPathsDepthFirst(startList, ig, true, ph, null, ImpactGraph.PRG_LINK, stopTester , level, 
					detector, null, false, monitor.newChild(100) );

			
			L.debug("finished prg level for pair {} in {} ms", path.getFirst()+" to "+path.getSecond(), System.currentTimeMillis()-start);
		}
		monitor.setWorkRemaining(10);
		
		/** Turn graph updating back on, and re-draw once */
		graphManager.endBatchProcessing();

		/** Update the node type and edge type sets and create annotations */
		findAnnotations(monitor.newChild(10));
		
		monitor.setWorkRemaining(0);
	}

	/**
	 * @param nId the impact graph node id
	 * @return the graph node for the id, or null for DD name proxies
	 */
	private TSENode getTSNode(Long nId) {
		// The name key defaults to the id as text. DSName values use the vertex name instead, so
		// every occurrence of one data set name merges into one node.
		Node node = ig.getNode(nId);
		Value value = node.value();
		String nameKey = String.valueOf(nId);
		if ("DSName".equals(value.getVertexClass())) {
			nameKey = value.getVertexName();
		}
		
		// On a cache hit, only the context id mapping is added.
		TSENode tsNode = dsNodes.get(nameKey);
		
		if (tsNode==null) {
			Vertex vertex = null;
			String cls = "Unknown";
			// Vertex values take their class from "@class", and DDNameProxy returns null before
			// any node is created, so proxies are never cached. Program values get "Program", and
			// any other value stays "Unknown".
			if (value instanceof VertexValue) {
				vertex = ((VertexValue) value).asVertex(dbg);
				cls = vertex.getProperty("@class");

				if ("DDNameProxy".equals(cls)) {
					return null;
				}
				
			} else if (value instanceof ProgramValue) {
				cls = "Program";
			}
			String name = Utils.getTSNodeName(dbg, value, cls, false);
			
			tsNode = (TSENode)graph.addNode();
			tsNode.setName(name);
			String clsLbl = Utils.getImpactLabel(cls);
			String info = clsLbl.concat(": ").concat(name);
			tsNode.setTooltipText(info);
			tsNode.setAttribute("node_info", info);
			
			// Impact graph start nodes are marked, and setNodeUI turns that mark into blue text.
			if (ig.getStartNodes().contains(node)) {
				tsNode.setAttribute("node is input for callgraph", Boolean.TRUE);
			}
			
			// Program nodes get a type id, and every other class gets the empty map under
			// PROGRAM_NODES_ATTRIBUTE.
			if (!"Program".equals(cls)) {
				tsNode.setAttribute(PROGRAM_NODES_ATTRIBUTE, new HashMap<Long, List<TSNode>>());
			}else{
				tsNode.setAttribute("prg type id", 1);
			}

			setNodeUI(tsNode, cls);

			dsNodes.put(nameKey, tsNode);
			putEntryInGraphInventory(clsLbl, tsNode);
			// save the id attribute
			tsNode.setAttribute("nodeid", node.getId());
			
			
			tsnodes.put(nameKey, tsNode);
			// The context id is also mapped whenever it differs from the name key.
			if (!nameKey.equals(value.getContextId())) {
				tsnodes.put(value.getContextId(), tsNode);
			}
		}else{
			tsnodes.put(value.getContextId(), tsNode);
		}
		
		return tsNode;
	}

	/**
	 * Set the node's appearance attributes depending on the UI style
	 * 
	 * @param node
	 */
	@Override
	public void setNodeUI(TSENode node) {
		/** Show / Hide the image */
		TSESVGImage img = (TSESVGImage) node.getAttributeValue("uiImage");
		// The image style is used only when an SVG image with a non-null string form is attached;
		// otherwise the text color copies the node's fill color, if one is set.
		if (uiStyle == UI_STYLE_IMAGES && img != null && img.toString() != null) {
			node.setAttribute("uiStyle", "svg");
			node.setAttribute("Text_Color", TSEColor.black);
		} else {
			node.setAttribute("uiStyle", "!svg");
			Object textColor = node.getAttributeValue("Color");
			if (textColor != null)
				node.setAttribute("Text_Color", textColor);
		}
		
		// Applied last, so input nodes stay blue in both styles.
		if (node.hasAttribute("node is input for callgraph")) {
			node.setAttribute("Text_Color", TSEColor.blue);
		}
	}

	/**
	 * 
	 * @param clsLbl
	 * @param tsNode
	 */
	private void putEntryInGraphInventory(String clsLbl, TSENode tsNode) {
		// Inventory sets are keyed by class label and created on first use.
		Set<TSENode> nodes = (Set<TSENode>) outForGISV.get(clsLbl);
		if (nodes == null) {
			nodes = new HashSet<TSENode>();
			outForGISV.put(clsLbl, nodes);
		}
		nodes.add(tsNode);
	}

	/**
	 * Refreshes the appearance of the visible and hidden nodes
	 */
	@Override
	public void updateDrawing() {
		super.updateDrawing();
		List<TSENode> nodes = graph.nodes();
		if (nodes!=null) {
			for (TSENode node : nodes) {
				setNodeUI(node);
			}
		}
		
		// Hidden nodes are restyled as well, so they look right when shown again.
		TSDGraph hide = graph.hideOrHideFromGraph;
		if (hide != null) {
			nodes = hide.nodes();
			if (nodes!=null) {
				for (TSENode node : nodes) {
					setNodeUI(node);
				}
			}
		}
	}

	/**
	 * Returns the input type for the node, creating and caching it on first use.
	 */
	public EZObjectType getApplicableInputType(TSNode gNode) {
		EZObjectType objType = null;
		if (gNode != null) {
			
			// The result is stored on the node, so it is built only once per node.
			if (gNode.hasAttribute("APPLICABLE_INPUT")) {
				objType = (EZObjectType) gNode.getAttributeValue("APPLICABLE_INPUT");
			} else {
				objType = createApplicableInputType(gNode);
				gNode.setAttribute("APPLICABLE_INPUT", objType);
			}
		}
		
		return objType;
	}

	/**
	 * @param gNode
	 * @return the input type, or null if the node's vertex was not found
	 */
	private EZObjectType createApplicableInputType(TSNode gNode) {
		EZObjectType objType = null;
		
		// Relies on the "nodeid" attribute set in getTSNode; a node without it fails on unboxing.
		long nId = (Long) gNode.getAttributeValue("nodeid");
		Node node = ig.getNode(nId);
		
		Value value = node.value();

		// The vertex is looked up in the database by the value's id; if it is missing, a warning
		// is logged and null is returned.
		Vertex vertex = dbg.getVertex(value.id());
		if (vertex != null) {
			ProjectInfo ezsourcePrj = (ProjectInfo) analysis.getContextValue("PROJECT_INFO");
			objType = Utils.getResourceType(vertex, ezsourcePrj, true);
			
			objType.setContext(ImpactPrgLvlContext.class);
			addInfoForVarAnalysis(objType);
		} else {
			L.warn("vertex not found. vertex id = " + value.id());
		}
		
		return objType;
	}
	
	

	/**
	 * @return the input type for the variable level analysis
	 */
	private EZObjectType makeObjectType() {
		// Built on the first call and reused; its properties are added only at that time.
		if (varLvlObjType == null) {
			varLvlObjType = new EZImpactVarLvlInputType();
			
			EZEntityID entity = new EZEntityID();
			varLvlObjType.setEntID(entity);
			
			EZSourceProjectIDSg prjIdSg = new EZSourceProjectIDSg(
																(ProjectInfo) analysis
																		.getContextValue("PROJECT_INFO"));
			entity.addSegment(prjIdSg);
			
			addInfoForVarAnalysis(varLvlObjType);
		}
		
		return varLvlObjType;
	}

	/**
	 * @param objType
	 */
	private void addInfoForVarAnalysis(EZObjectType objType) {
		objType.addProperty("disk_count", analysis.getContextValue("disk_count"));
		objType.addProperty("forward_key", analysis.getContextValue("forward_key"));
		objType.addProperty("env", analysis.getContextValue("env"));
		
		// The impactOnDisk system property defaults to true. In that mode the folder path is
		// passed, which needs igFolder to be set; otherwise the graph object itself is passed.
		boolean onDisk = Boolean.parseBoolean(System.getProperty("impactOnDisk", "true"));
		if (!onDisk) {
			objType.addProperty("impact graph", getImpactGraph());
		} else {
			objType.addProperty("ig folder", igFolder.getAbsoluteFile());
		}
		
		objType.addProperty("impact analysis name", (String)analysis.getContextValue("inputs name string"));

		List<Pair<Long, Long>> paths = (List<Pair<Long, Long>>) analysis.getContextListValue("paths");
		List<EZSourceImpactPathRestrictionIdSg> sgs = new ArrayList<EZSourceImpactPathRestrictionIdSg>();
		
		// The impact graph's hash code identifies it in every path segment.
		String igHashCode = String.valueOf(getImpactGraph().hashCode());
		
		// One segment per requested pair, carrying the start id, the end id and the program id
		// lists recorded for that pair in loadGraph.
		for (Pair<Long, Long> pathNodes : paths) {
			Triplet<Long, Long, Set<List<Long>>> nodeIds = new Triplet<Long, Long, Set<List<Long>>>(
					pathNodes.getFirst(),
					pathNodes.getSecond(), prgIdsMap.get(pathNodes));
			EZSourceImpactPathRestrictionIdSg pathSg = new EZSourceImpactPathRestrictionIdSg(igHashCode, nodeIds);
			
			sgs.add(pathSg);
		}
		objType.addProperty("processAnalysisInfo", sgs);
	}
	
	
	/**
	 * Create the custom graph layout command
	 */
	public TSCommand createCustomHLayoutCommand(TSDGraph graph) {
		TSELayoutCommand layoutCommand = null;
		
		TSServiceInputData inputData = ((AnalysisGraphManager) graphManager).inputData;
		TSLayoutInputTailor inputTaylor = new TSLayoutInputTailor(inputData, graphManager);
		
		// Levels are sorted ascending. Each adjacent pair gets a separation constraint of 100, and
		// the first node of every level is added to an alignment list. Levels 1, 2 and 3 give
		// constraints (1,2) and (2,3), plus the first nodes of all three. With fewer than two
		// levels, no constraint is added and the alignment list is empty.
		Set<Integer> keys = tsNodeLevels.keySet();
		List<Integer> keysList = new ArrayList<Integer>(keys);
		Collections.sort(keysList);
		L.debug("levels: "+keysList);
		
		List<TSENode> levelNodes, nextLevelNodes;
		Integer level, nextLevel;
		List<TSENode> startList = new ArrayList<TSENode>();
		for(int i=0; i<keysList.size()-1; i++) {
			level = keysList.get(i); 
			levelNodes = tsNodeLevels.get(level);

			nextLevel = keysList.get(i+1); 
			nextLevelNodes = tsNodeLevels.get(nextLevel);

			double distance = 100d;
			inputTaylor.addSeparationConstraint(levelNodes, nextLevelNodes, 0, distance, 100);
			
			startList.add(levelNodes.get(0));

			if (i==keysList.size()-2) {
				startList.add(nextLevelNodes.get(0));
			}
		}

		inputTaylor.addAlignmentConstraint(startList, 1, 0, 0);
		
		TSSwingCanvas canvas = (TSSwingCanvas) graphManager.getCurrentCanvas();
		TSInteractivePreferenceTailor layoutPreferenceTailor = new TSInteractivePreferenceTailor(canvas.getPreferenceData());
		layoutPreferenceTailor.setThreadedLayout(true);
		layoutPreferenceTailor.setShowLayoutProgress(false);
		layoutPreferenceTailor.setDrawingFitToCanvas();

		// The layout worker only logs after layout, replacing the default post-layout event
		// processing.
		layoutCommand = new TSELayoutCommand((TSEGraph) graph, canvas, inputData, 1) {
			@Override
			protected TSBaseLayoutWorker createLayoutWorker() {
				return new TSSwingLayoutWorker(this) {
					@Override
					public void processEventsAfterLayout() {
						L.debug("nothing to process after layout");
					}
				};
			}
		};
		layoutCommand.setCoalesced(true);
		
		return layoutCommand;
	}
	
	
	/**
	 * @param env
	 */
	public OrientExtendedGraph createOrientGraph(Properties env) {
		// One connection per model; a second call throws.
		if (this.dbg != null) {
			throw new IllegalStateException("graph already instantiated");
		}
		dbg = ConnectionUtils.getNoTxGraph(env);
		this.env = env;
		return dbg;
	}
	
	/**
	 * @return the impact graph, opened from disk if not loaded yet
	 */
	private ImpactGraph getImpactGraph() {
		// Reopens the graph from the folder if the field was cleared.
		if (ig == null) {
			ig = new DiskGraph(true, igFolder, null);
		}
		return ig;
	}
	
	
	@Override
	public void dispose() {
		// we do our cleaning in finally block even we encounter an exception - after that we can't do anything anymore
		try {
			// The fields are nulled in finally, so a failed release still leaves the model without
			// a connection.
			ConnectionUtils.releaseGraph(dbg, env);
		} catch (Exception e) {
			L.error("while closing graph", e);
		} finally {
			dbg = null;
			env = null;
		}

		try {
			// Only disk-backed graphs are closed here; an in-memory graph taken from the context
			// is just dropped.
			if (igFolder!=null && ig!=null) {
				ig.close();
			}
		} catch (Exception e) {
			L.error("while closing ImpactGraph ", e);
		} finally {
			ig = null;
		}

		// The model that decrements the shared counter to zero deletes the folder's parent.
		if (igFolder!=null) {
			AtomicInteger diskCount = (AtomicInteger) analysis.getContextValue("disk_count");
			if (diskCount.decrementAndGet() == 0) {
				FileUtils.deleteFolder(igFolder.getParentFile());
			}
			igFolder = null;
		}
		
		super.dispose();
	}
	
	

	/**
	 * @return the varLvlGraphAction
	 */
	public Action createCustomAction() {
		// Created once and cached, so every menu gets the same instance; it starts disabled.
		if (varLvlGraphAction == null) {
			varLvlGraphAction = new Action() {
				@Override
				public void run() {
					EZObjectType inputType = makeObjectType();
					
					if (inputType != null) {
						// How to find an analysis?
						L.debug("analysis inputType"+inputType.getName());

						// Looks up the analysis type for this input and
						// ImpactVarLevelGraphAnalysis; if none is found, nothing runs.
						EZAnalysisType analysisType = EZWorkspace.getInstance().getSpecificAnalysisType(inputType,
								ImpactVarLevelGraphAnalysis.class);
						if (analysisType != null) {
							L.debug("analysisType:"+analysisType.getName());

							// Get the actual analysis
							EZAnalysis analysis = analysisType.getImplementorInstance();

							// Provide the value objects to the analysis so it can work
							List inputs = new ArrayList();
							inputs.add(inputType);

							analysis.setInputs(inputs);
							// The local analysis shadows the field, so the qualified this is
							// needed to pass this model's "projects" value to the new analysis.
							analysis.addContextValue("projects", ImpactPrgLevelGraphModel.this.analysis.getContextValue("projects"));
							
							// Run the analysis
							L.debug("before execute " + "varLvlGraphAction");
							analysis.execute();
						}
					}
				}
			};

			varLvlGraphAction.setText(Messages.getString(ImpactPrgLevelGraphModel.class, "varLvl.action.text"));
			varLvlGraphAction.setToolTipText(Messages.getString(ImpactPrgLevelGraphModel.class, "varLvl.action.tooltip"));
			varLvlGraphAction.setImageDescriptor(Activator.getImageDescriptor("icons/impact_graph.png"));
			varLvlGraphAction.setEnabled(false);
		}

		return varLvlGraphAction;
	}
}
