/*
 * Draws a variable-level impact analysis as a Tom Sawyer graph, reading impact nodes and links
 * from an ImpactGraph (opened from a disk folder or taken from the analysis context) and statement
 * details from an OrientDB graph. The constructor opens both sources; loadGraph then draws in one
 * of two ways. With a "paths" list, buildAllPaths runs a depth-first search per pair and
 * VarPathHandler filters each found path and draws it as its own column. Without one,
 * buildSinglePath draws the single recorded "edgesPath" down to data-flow elements. Columns and
 * rows are kept as graph attributes "t"/"p"/"r" plus an index, which createCustomHLayoutCommand
 * turns into layout constraints. dispose releases the database and the shared disk-graph counter.
 */
package com.ez.graphs.viewer.callgraph.impact.varLvl;

import com.ez.gdb.core.utils.ConnectionUtils;
import com.ez.graphs.MainframeGraphAnalysis;
import com.ez.graphs.viewer.callgraph.impact.ImpactAnnotatedGraphModel;
import com.ez.graphs.viewer.callgraph.impact.ImpactGraphEdgeLegendInfo;
import com.ez.graphs.viewer.callgraph.impact.prgLvl.PathLabelObj;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.graphs.viewer.odb.analysis.inputs.EZImpactVarLvlSingleInputType;
import com.ez.graphs.viewer.odb.analysis.inputs.EZSourceImpactEdgesIdSg;
import com.ez.graphs.viewer.odb.analysis.inputs.ImpactVarLvlContext;
import com.ez.graphs.viewer.odb.impact.model.ExpandAtOffsets;
import com.ez.graphs.viewer.odb.impact.model.IStopTest;
import com.ez.graphs.viewer.odb.impact.model.ImpactGraph;
import com.ez.graphs.viewer.odb.impact.model.Link;
import com.ez.graphs.viewer.odb.impact.model.MGUtil;
import com.ez.graphs.viewer.odb.impact.model.Node;
import com.ez.graphs.viewer.odb.impact.model.PathHandler;
import com.ez.graphs.viewer.odb.impact.model.Value;
import com.ez.graphs.viewer.odb.impact.model.VertexValue;
import com.ez.graphs.viewer.odb.impact.model.disk.DiskGraph;
import com.ez.graphs.viewer.odb.utils.Utils;
import com.ez.internal.analysis.config.context.IgnoreContext;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.id.EZEntityID;
import com.ez.internal.utils.Pair;
import com.ez.internal.utils.Triplet;
import com.ez.mainframe.data.utils.TextSelectionInFile;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.analysis.AbstractSharedAnalysis;
import com.ez.workspace.analysis.graph.AnalysisGraphManager;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;
import com.ez.workspace.utils.FileUtils;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.impls.orient.OrientEdge;
import com.tinkerpop.blueprints.impls.orient.OrientElement;
import com.tinkerpop.blueprints.impls.orient.OrientExtendedGraph;
import com.tinkerpop.blueprints.impls.orient.OrientVertex;
import com.tomsawyer.drawing.TSDGraph;
import com.tomsawyer.drawing.TSEdgeLabel;
import com.tomsawyer.drawing.geometry.shared.TSRoundedRectangleShape;
import com.tomsawyer.graph.TSEdge;
import com.tomsawyer.graph.TSGraphMember;
import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.TSEConnector;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.tomsawyer.graphicaldrawing.awt.TSESVGImage;
import com.tomsawyer.graphicaldrawing.builder.TSNodeBuilder;
import com.tomsawyer.graphicaldrawing.ui.simple.TSECurvedEdgeUI;
import com.tomsawyer.interactive.TSInteractivePreferenceTailor;
import com.tomsawyer.interactive.command.TSCommand;
import com.tomsawyer.interactive.command.editing.TSBaseLayoutWorker;
import com.tomsawyer.interactive.command.editing.TSELayoutCommand;
import com.tomsawyer.interactive.command.editing.TSSwingLayoutWorker;
import com.tomsawyer.interactive.swing.TSSwingCanvas;
import com.tomsawyer.service.TSServiceInputData;
import com.tomsawyer.service.layout.TSLayoutInputTailor;
import com.tomsawyer.util.shared.TSProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to implement the model for the impact variable level graph view
 * 
 */
public class ImpactVarLevelGraphModel extends ImpactAnnotatedGraphModel {	
	
	/**
	 * Path handler that draws each accepted impact path on the graph.
	 *
	 */
	public class VarPathHandler implements PathHandler {
		
		/**
		 * True when the impact graph has no data-source special nodes; then every path handed in
		 * is drawn without the end-node test.
		 */
		private boolean noDSNode;
		/**
		 * Chooses edge direction: forward draws earlier path nodes to later ones, backward draws
		 * them the other way round.
		 */
		private boolean forward;
		/**
		 * Maps the first drawing node of each drawn path to that path's node ids as strings;
		 * buildAllPaths supplies a fresh map per pair, so duplicates are caught only within one
		 * pair.
		 */
		private Map<TSENode, List<String>> uniquePaths;
		/**
		 * Impact node id the current pair must end at for a path to be drawn when data-source
		 * nodes exist.
		 */
		private Long lastNodeLong;
		/**
		 * Row number of the current pair; the drawn path is stored under graph attribute "r" plus
		 * this value.
		 */
		private int row;
		
		public VarPathHandler(boolean noDSNode, boolean forward) {
			this.noDSNode = noDSNode;
			this.forward = forward;
		}
		
		public void setRowNumber(int row) {
			this.row = row;
		}

		public void setUniquePaths(Map<TSENode, List<String>> uniquePaths) {
			this.uniquePaths = uniquePaths;
		}
		
		public void setLastNodeLong(Long lastNodeLong) {
			this.lastNodeLong = lastNodeLong;
		}		
		
		/**
		 * Called by the depth-first search for each path found; each pair holds a node id and the
		 * id of the link used to reach it, and the link id is null when there is none.
		 */
		public void handlePath(List<Pair<Long, Long>> nodes, Pair<Long, Long> entryCycleNode) {

			// The cycle entry node is appended to the caller's own list, so the path then ends
			// where the cycle was entered and that node is tested as the last node.
			if (entryCycleNode!=null) {
				nodes.add(entryCycleNode);
			}
			
			// Only the last node's id matters for the end-node test below.
			Pair<Long, Long> last = nodes.get(nodes.size()-1);
			Long lastNodeId = last.getFirst();
			
			// With no data-store nodes, every path is drawn. Otherwise a path is drawn only if it
			// ends at the requested last node and isNotSpecial accepts that node; isNotSpecial returns
			// true only when the node is not among ig.getSpecialNodes(-1).
			if ((noDSNode) || (lastNodeId.equals(lastNodeLong) && isNotSpecial(lastNodeId))) {
			
				// Filter the fake edges (intra-links) for a path.

				Map<Long, Set<String>> filtered = verifyPath(nodes);
				// A null result means two consecutive links on the path share no impacted range,
				// so the whole path is skipped and pathCount is not raised.
				if (filtered == null) {
					L.debug("remove fake edge"); // NOSONAR
					return;
				}

				// Create a list with the current node Ids. 
				
				List nodeIds = new ArrayList();
				for (Pair<Long, Long> pathNode : nodes) {
					nodeIds.add(pathNode.getFirst());
				}
				
				// Verify if the path is already loaded. 
				
				Pair<TSENode, List<String>> pathInfo = verifyIfAlreadyExists(uniquePaths, nodes);
				// pathCount counts the distinct paths found, including those seen again in later pairs
				// after the map is reset.
				if (pathInfo.getFirst() == null) {
					pathCount++;
				}
				TSNode tsInPath = pathInfo.getFirst();
				List<String> idsInPath = pathInfo.getSecond();
				
				// If already loaded, exit WITHOUT processing its nodes and edges. 
				if (tsInPath != null) {
					return;
				}

				// Create the node lists for a new path column.
				
				if ((maxIndex==0) || (index>=maxIndex)) {
					// buildAllPaths keeps maxIndex at the largest index reached so far, so a new
					// path normally reaches this point with index at or past maxIndex and gets
					// fresh "p" and "t" lists under its own index; getTSNode and buildRelatedNode
					// append to these lists.
					List<TSENode> tsNodes = new ArrayList<>();
					Map<Integer, List<TSENode>> prgNodesMap = new HashMap<Integer, List<TSENode>>();
					graph.setAttribute("p" + index, prgNodesMap);
					graph.setAttribute("t" + index, tsNodes);
				}
				
				TSENode previousTsNode = null;
				
				// Save the first node in the current path, to be inserted in the list/map.
				
				TSENode firstTSNode = null;
				// Drawing nodes of this path in order; the list becomes both the row attribute and
				// the inventory entry for the path.
				List<TSNode> listts = new ArrayList<>();
				
				for (Pair<Long, Long> pathNode : nodes) {
					Long nId = pathNode.getFirst();
					Set<String> orid = null;
					Long lId = pathNode.getSecond();
					String edgeLbl = null;
					boolean isDF = false;
					boolean drawCallDirection = false;
					
					// A node reached with no link id, or whose link is not found, gets no label
					// data, so its incoming edge falls to the "defaultName" label from truncate.
					if (lId!=null) {
						Link link = ig.getLink(lId);
						if (link!=null) {
							orid = filtered.get(lId);
							edgeLbl = (String) link.info("link"); // this line is to generate labels.
							// A link without "programCallDirection" is treated as data flow, which
							// makes the statement query go through fromUsage.
							isDF = (link.info("programCallDirection")==null);
							// Links marked "reverse impact direction" also get a blue edge in the
							// opposite direction below.
							drawCallDirection = (link.info("reverse impact direction")!=null);
						}
					}
					
					// getTSNode adds a new drawing node on every call, so the same impact node in
					// two paths gets two drawing nodes; searchRelated is false only for the path's
					// first node, so it never joins a program node from earlier in the column.
					TSENode tsNode = getTSNode(index, nId, false, !listts.isEmpty());
					// Stores the path's link-to-ORID map on the node so getApplicableInputType can
					// later build a single-path analysis input from it.
					if (!tsNode.hasAttribute(EDGES_LISTS_FOR_PATH)) {
						tsNode.setAttribute(EDGES_LISTS_FOR_PATH, filtered);
					}
					listts.add(tsNode);
	
					// Save the first node for the current path.
					
					if (firstTSNode==null) {
						firstTSNode = tsNode;
					}
					
					if (previousTsNode!=null) {
						/*
						 * If forward==false (backward), the edge is drawn from the later node of the path
						 * to the earlier one.
						 */
						TSENode from = (forward) ? previousTsNode : tsNode;
						TSENode to = (forward) ? tsNode : previousTsNode;
						// An edge already joining the two nodes is reused, so statement names from
						// later links are merged onto it instead of a parallel edge being drawn.
						TSEEdge edge = (TSEEdge) graph.getEdge(from, to);
						if (edge==null) {
							edge = graphManager.getEdgeBuilder().addEdge(graphManager, from, to);
							// The new edge is remembered on its earlier path node under
							// "GraphEdge".
							previousTsNode.setAttribute("GraphEdge", edge);
							if (drawCallDirection) {
								/*
								 * This block is to draw a program call that has data flow in the opposite
								 * direction of the program call.
								 * 
								 */
								TSEdge calledge = graphManager.getEdgeBuilder().addEdge(
										graphManager, to, from);
								// The blue edge runs from "to" back to "from", showing the program
								// call against the direction of the data flow.
								calledge.setAttribute("Color", TSEColor.blue);
							}
						}
						// With filtered ORIDs the label and tooltip come from the statement query;
						// without them the link's own text is used, in full as tooltip and cut
						// after its second comma as label.
						if (orid!=null) {
							computeStmtsFromDataflow(isDF, orid, edge);
						} else {
							TSEdgeLabel lbl = edge.addLabel();
							edge.setTooltipText(edgeLbl);
							lbl.setName(truncate(edgeLbl));
						}
					}
					
					previousTsNode = tsNode;
				} // Looking through the nodes and edges of one path.
				
				// The unique indicator of a path.
				
				index++;
				// Both counters move only after a path is fully drawn; generalIndex is raised
				// first, so the first path is shown as number 1.
				generalIndex++;
				
				// Add a new key to the uniquePaths.
				
				uniquePaths.put(firstTSNode, idsInPath);
				
				// Add the current path to the graph inventory.
				
				String fromToInfo = getFromToInfo(forward, listts);
				// The inventory label combines the path number with the from/to text; for a
				// single-node path getFromToInfo adds nothing.
				putEntryInGraphInventory(true, generalIndex, Messages.getString(ImpactVarLevelGraphModel.class, "seg", new Object[] {generalIndex+fromToInfo}), listts);
				// Each drawn path of the same pair overwrites this row attribute, so the row keeps
				// the last path drawn for the pair.
				graph.setAttribute("r" + row, listts);
				tsInPath = firstTSNode;
				
			} // If it's specialNode
		}
		
		/**
		 * Returns each link id on the path, in path order, mapped to the ORIDs kept for it, or
		 * null when the path is judged fake. Each link's "impact" map holds comma-separated
		 * numbers; for the previous link, fields 2 and 3 give an offset and a length, and for the
		 * current link fields 0 and 1 do. For example, previous fields 10 and 4 cover positions 11
		 * to 14, and current fields 13 and 5 cover 14 to 18; they overlap at 14, so that current
		 * ORID is kept.
		 */
		private Map<Long, Set<String>> verifyPath(List<Pair<Long, Long>> nodes) {
			
			// compare current link with previous link, if the imact range
			// of the previous link has no intercection with the impact range
			// of the current link as follows, we consider the two links as one fake link.
			//
			// One exception: if there are no orids for this link, accept it anyway.
			
			Map<String, String>  coffMap = null;
			// Id of the previous link with impact data; its entry in filtered is trimmed when one
			// of its ORIDs has no overlapping partner.
			Long clId = null;
			Map<Long, Set<String>> filtered = new LinkedHashMap<Long, Set<String>>();
			
			for (Pair<Long, Long> pathNode : nodes) {
				Map<String, String>  offMap = null;
				Set<String> orids = null;
				Long lId = pathNode.getSecond();
				
				if (lId!=null) {
					Link link = ig.getLink(lId);
					if (link!=null) {
						// A link seen earlier on the same path reuses its already trimmed set
						// instead of the link's full "nodeORID" set.
						orids = (filtered.containsKey(lId)) ? filtered.get(lId) : (Set<String>) link.info("nodeORID");
						// Links carrying "DDCard" skip the range check: goodOrids stays null, and
						// they keep all their ORIDs.
						Set<String> goodOrids = (link.info("DDCard")==null) ? new HashSet<>() : null;
						// A link without "impact" data disables the check for itself and, through
						// coffMap, for the link after it.
						offMap = (Map<String, String>) link.info("impact");
						if (coffMap!=null && offMap!=null && goodOrids!=null) {
							for (String ckey : coffMap.keySet()) {
								String[] cim = coffMap.get(ckey).split(",");
								List<Integer> clist = new ArrayList<>();
								// Positions run from offset+1 to offset+length, so a length of 0
								// gives an empty list that overlaps nothing.
								for (int i=1; i<=Integer.valueOf(cim[3]); i++) {
									clist.add(Integer.valueOf(cim[2]) + i);
								}
								boolean found = false;
								for (String key : orids) {
									if (!offMap.containsKey(key)) {
										continue;
									}
									String[] im = offMap.get(key).split(",");
									List<Integer> list = new ArrayList<>();
									for (int i=1; i<=Integer.valueOf(im[1]); i++) {
										list.add(Integer.valueOf(im[0]) + i);
									}
									// An ORID of the current link survives when any of its
									// positions lies inside the previous entry's range.
									if (!Collections.disjoint(clist, list)) {
										found = true;
										goodOrids.add(key);
									}
								}
								if (!found) {
									// clId is set whenever coffMap is set, so filtered holds an
									// entry for it here. That entry is null when the previous
									// link carried DDCard, which keeps all its ORIDs.
									Set<String> corids = filtered.get(clId); 
									// The previous link loses the ORID that found no partner; once
									// it has none left, the path is fake.
									if (corids != null) {
										corids.remove(ckey);
										if (corids.isEmpty()) {
											return null; //fake link
										}
									}
								}
							}
						}
						
						/*
						 * If there's no intersection - fake link 
						 * but only if there's previous data that is
						 * not in this link.
						 */
						if ((coffMap!=null) && (goodOrids!=null) && (goodOrids.isEmpty())) {
							return null;
						}
						
						/*
						 * Save the impact for the current link if exists.
						 */
						coffMap = offMap;
						// The current link becomes the previous one for the next pass, so each
						// link is compared only with the one right before it.
						clId = lId;
						
						/*
						 * Save both good and null orids in the map; a link's own orids are
						 * copied, so the trimming above leaves the impact graph's link intact.
						 */
						filtered.put(lId, ((goodOrids!=null) && (goodOrids.isEmpty())) ? ((orids!=null) ? new HashSet<>(orids) : null) : goodOrids);
					}
				}
			}
			// The LinkedHashMap keeps path order, which single-path analysis relies on when it
			// walks the map's keys.
			return filtered;
		}

		/**
		 * Returns true when the node is NOT one of ig.getSpecialNodes(-1).
		 */
		private boolean isNotSpecial(Long lastNodeId) {
			for (Long l : ig.getSpecialNodes(-1)) {
				if (l.equals(lastNodeId)) {
					return false;
				}
			}
			return true;
		}

		public void addPathInfo(Object o) {
			// path info is not used by this handler
		}
	}

	
	private static final Logger L = LoggerFactory.getLogger(ImpactVarLevelGraphModel.class);

	/**
	 * Attribute key on a variable node pointing to the program or job node it hangs from.
	 */
	private static final String RELATED_PRG_TSNODE_ATTRIBUTE = "prgNode realted with variable";

	/**
	 * Attribute key on a program or job node holding the list of variable nodes attached to it;
	 * the layout aligns the program with the middle one.
	 */
	private static final String VARIABLE_TSNODES = "variable_nodes related to a prg ts node";

	/**
	 * Attribute key for the link-to-ORID map of the path a node was drawn for.
	 */
	public static final String EDGES_LISTS_FOR_PATH = "list with edges for a specific path";
	
	/**
	 * Attribute key on an edge for the statement ids collected by computeStmtsFromDataflow and
	 * read back by computeFileAttribute.
	 */
	private static final String DATA_FLOW_ORID_LIST = "DataFlowORIDList";
	
	/**
	 * Attribute key holding the database record id of the element a drawing node stands for.
	 */
	private static final String VERTEX_ID = "VERTEX_ID";
	
	private static final String STMT_DESCRIPTION_QUERY = "select set(type).asString() as types from " + "? ";

	/**
	 * Counts paths that passed the filters and were new within their pair; only handlePath changes
	 * it.
	 */
	private int pathCount = 0;
	
	/**
	 * Non-null when the impact graph lives on disk; it drives the shared "disk_count" counter and
	 * the folder deletion in dispose.
	 */
	private File igFolder;
	
	/**
	 * Column of the next path to draw; each drawn path takes one column, and initGraph resets it
	 * to 0.
	 */
	private Integer index = new Integer(0);
	private Integer generalIndex = new Integer(0);
	/**
	 * Number of columns the layout walks over; buildAllPaths raises it to index after each pair,
	 * and buildSinglePath sets it to 1.
	 */
	private Integer maxIndex = 0;
	private int rows = 0;
	/**
	 * Set when loadGraph takes the single-path branch; the layout command then uses the simpler
	 * constraint set.
	 */
	private boolean isSinglePath = false;
	
	/**
	 * graphManager and analysis must be set before initialize, which reads both.
	 */
	public ImpactVarLevelGraphModel(AnalysisGraphManager graphManager, AbstractSharedAnalysis analysis) {
		super(); // NOSONAR
		this.graphManager = graphManager;
		this.analysis = (MainframeGraphAnalysis) analysis;
		initialize();
	}

	private void initialize() {

		// Batik is set up once, before any node uses an SVG image.
		if (!TSESVGImage.isBatikInitialized()) {
			TSESVGImage.initBatik();
		}
		
		TSNodeBuilder nodeBuilder = graphManager.getNodeBuilder();
		nodeBuilder.setResizability(3);
		nodeBuilder.setShape(new TSRoundedRectangleShape(0.2, true));
		nodeBuilder.setAttribute("Line_Width", 0D);
		
		// A disk folder in the context wins; the in-memory "impact graph" is used only when no
		// folder is given.
		igFolder = (File) analysis.getContextValue("ig folder");
		if (igFolder!=null) {
			ig = new DiskGraph(true, igFolder, null);
		} else {
			ig = (ImpactGraph) analysis.getContextValue("impact graph");
		}
		// Each model that opens the graph from disk raises this shared counter. dispose lowers it
		// and deletes the folder when it reaches zero.
		if (igFolder!=null) {
			// Each model that opens the graph from disk expects a shared AtomicInteger under
			// "disk_count" in the context.
			AtomicInteger diskCount = (AtomicInteger) analysis.getContextValue("disk_count");
			diskCount.incrementAndGet();
		}
		
		// createOrientGraph throws if a database graph is already set, so the constructor's single
		// call opens the only connection this model uses.
		createOrientGraph((Properties) analysis.getContextValue("env"));
	}
	
	private void initGraph() {
		// Each load draws into a newly added graph with all counters at 0, and the cleared legend
		// sets are registered with the manager again.
		graph = (TSEGraph) ((AnalysisGraphManager) graphManager).addGraph();
		index = 0;
		generalIndex = 0;
		maxIndex = 0;
		rows = 0;
		outForGISV.clear();
		nodeTypesSetForLegend.clear();
		graphManager.setAttribute("node types set for legend", nodeTypesSetForLegend);
		edgeTypesSetForLegend.clear();
		graphManager.setAttribute("edge types set for legend", edgeTypesSetForLegend);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void loadGraph(IProgressMonitor pmonitor) {
		
		// 150 units: 100 for building the paths, 40 after batch processing, 10 for annotations.
		SubMonitor monitor = SubMonitor.convert(pmonitor, 150);
		monitor.setTaskName(Messages.getString(ImpactVarLevelGraphModel.class, "loading.graph"));
		
		// Sets the thread's context class loader to this class's own loader for the load;
		// libraries that resolve classes through the context loader then see this model's classes.
		Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
		
		initGraph();
		// Drawing changes are batched until endBatchProcessing below, so findAnnotations runs on
		// the finished graph.
		graphManager.startBatchProcessing(true);

		Boolean forward = (Boolean) analysis.getContextValue("forward_key");
		List<Triplet<Long, Long, Set<List<Long>>>> paths = (List<Triplet<Long, Long, Set<List<Long>>>>) analysis.getContextValue("paths");
		
		// A "paths" list selects the pair-by-pair search; without it the single recorded edge path
		// in "edgesPath" is drawn.
		if (paths!=null) {
			buildAllPaths(forward, paths, monitor.newChild(100));
		} else {
			isSinglePath = true;
			buildSinglePath(forward, monitor.newChild(100));	
		}
		
		monitor.worked(40);
		
		graphManager.endBatchProcessing();

		// The dotted path type is always added to the legend, matching the dotted edges made by
		// getSpecialEdgeUI.
		edgeTypesSetForLegend.add(ImpactGraphEdgeLegendInfo.DOTTED_PATH);
		
		findAnnotations(monitor.newChild(10));
		
		monitor.setWorkRemaining(0);	
	}

	/**
	 * Runs one depth-first search for each (first, last, programs) triplet. Every triplet that
	 * draws a path takes the next row.
	 */
	private void buildAllPaths(boolean forward, List<Triplet<Long, Long, Set<List<Long>>>> paths, IProgressMonitor pmonitor) {
		
		SubMonitor monitor = SubMonitor.convert(pmonitor, 100);
		
		// Only the existence of a data-source special node matters, so the loop stops at the first
		// one.
		boolean found = false;
		for (Long l : ig.getSpecialNodes(Value.DATA_SOURCE)) {
			found = true;
			break;
		}
		final boolean noDSNode = !found;
		// With data-source nodes, the search stops at any node of data-source type; without them,
		// no node stops it, and handlePathOnNoExpand returns true only in that case.
		final IStopTest stopTester = new IStopTest() {
			@Override
			public boolean shouldStop(Node node) {
				return (noDSNode) ? false : (Value.DATA_SOURCE == node.value().type());
			}
			@Override
			public boolean handlePathOnNoExpand() {
				return noDSNode;
			}
		};
		
		// One handler and one ExpandAtOffsets serve all pairs; the setters below must run before
		// each search so the handler sees that pair's map, end node and row.
		final VarPathHandler ph = new VarPathHandler(noDSNode, forward);
		final ExpandAtOffsets expOffs = new ExpandAtOffsets();
		
		for (Triplet<Long, Long, Set<List<Long>>> path : paths) {
			long start = System.currentTimeMillis();
			
			Long firstNodeLong = path.getFirst();
			Long lastNodeLong = path.getSecond();
			Set<List<Long>> programIds = path.getThird();
			
			List<Long> startList = new ArrayList<Long>();
			startList.add(firstNodeLong);
			
			// A fresh map per pair means the same path found for two different pairs is drawn
			// twice, once in each row.
			Map<TSENode, List<String>> uniquePaths = new HashMap<TSENode, List<String>>();
			ph.setUniquePaths(uniquePaths);
			ph.setLastNodeLong(lastNodeLong);
			ph.setRowNumber(rows);
			// Restricts where the search expands to the program ids given for this pair.
			expOffs.setPrgs(programIds);
			
			// Searches from the pair's first node, following VAR_LINK links, and calls
			// ph.handlePath for each path found.
			MGUtil.allPathsDepthFirst(startList, ig, true, ph, null, ImpactGraph.VAR_LINK,
					stopTester, expOffs, null, null, false, monitor.newChild(100));
			// A row number is used up only when the handler drew at least one path for this pair;
			// otherwise the next pair reuses it.
			if (graph.getAttributeValue("r" + rows) != null) {
				rows++;
			}
			// Columns used by this pair become part of the layout range.
			maxIndex = Math.max(maxIndex, index);
			
			L.debug("finished var level for pair {} in {} ms", ig.getNode(path.getFirst()).value() + " to " + ig.getNode(path.getSecond()).value(), System.currentTimeMillis() - start);
		}
		
		// Clears the last pair's map once all pairs are done.
		ph.uniquePaths.clear();
	}

	/**
	 * Compares the path's node ids, as strings, with each stored path; for example pairs
	 * (5,null),(9,3) give ["5","9"]. The result carries the matching first node or null, plus the
	 * id list, which the caller stores for a new path.
	 */
	protected Pair<TSENode, List<String>> verifyIfAlreadyExists(Map<TSENode, List<String>> uniquePaths, List<Pair<Long, Long>> nodes) {
		
		List<String> ids = new ArrayList<String>();
		for (Pair<Long, Long> pathNode : nodes) {
			ids.add(String.valueOf(pathNode.getFirst()));
		}
		
		for (TSENode key : uniquePaths.keySet()) {
			List<String> l = uniquePaths.get(key);
			if (l.equals(ids)) {
				return new Pair<TSENode, List<String>>(key, ids);
			}
		}
		return new Pair<TSENode, List<String>>(null, ids);		
	}

	private String getFromToInfo(boolean forward, List<TSNode> listts) {
		StringBuilder sb = new StringBuilder();
		// A path of fewer than two nodes gives an empty string; otherwise backward paths swap
		// ends, so for nodes [A,B,C] backward the text reads from C to A.
		if ((listts!=null) && (listts.size()>1)) {
			TSNode fromNode = (forward) ? listts.get(0) : listts.get(listts.size()-1);
			TSNode toNode = (forward) ? listts.get(listts.size()-1) : listts.get(0);
			sb.append(Messages.getString(ImpactVarLevelGraphModel.class, "from.to.lbl", new Object[] {fromNode.getName(), toNode.getName()}));
		}
		return sb.toString();
	}
	
	/**
	 * Draws the one path stored in "edgesPath" (link id to ORIDs, in path order) into column 0.
	 * sourceTSNodeMap holds the drawing nodes the previous link ended at, keyed by record id, so
	 * each link starts from where the last one ended. DDCard links are drawn node to node; links
	 * with ORIDs are expanded into their data-flow elements; a link with neither draws nothing and
	 * leaves an empty map for the next link.
	 */
	private void buildSinglePath(boolean forward, IProgressMonitor pmonitor) {
		
		SubMonitor monitor = SubMonitor.convert(pmonitor, 100);
		
		@SuppressWarnings("unchecked")
		LinkedHashMap<Long, Set<String>> edgesPath = (LinkedHashMap<Long, Set<String>>) analysis.getContextValue("edgesPath");

		List<TSENode> tsNodes = new ArrayList<TSENode>();
		Map<Integer, List<TSENode>> prgNodesMap = new HashMap<Integer, List<TSENode>>();
		graph.setAttribute("p" + index, prgNodesMap);
		graph.setAttribute("t" + index, tsNodes);
		
		Map<String, TSENode>  sourceTSNodeMap = null;
		
		// Iteration follows the LinkedHashMap's insertion order, which is the path order.
		for (Long edgeLong : edgesPath.keySet()) {
			Link link = ig.getLink(edgeLong);
			Set<String> orid = edgesPath.get(edgeLong);
			TSEEdge edge = null;
			Map<String, TSENode>  targetTSNodeMap = new HashMap<String, TSENode>();
			
			// Both ends are read before drawing so their context values can name variable children
			// and match earlier nodes.
			long fromLong = link.from();
			long targetLong = link.to();

			Value pv = ig.getNode(fromLong).value();
			Value tv = ig.getNode(targetLong).value();

			// DDCard link: one edge between the link's end nodes, labelled by its ORID set, or by
			// its link text when there is none.
			if (link.info("DDCard")!=null) {
				TSENode sourceTSNode = null;
				// The source reuses the previous link's target when the record ids match;
				// otherwise a new node is made.
				if ((sourceTSNodeMap!=null) && (sourceTSNodeMap.get(pv.id())!=null)) {
					sourceTSNode = sourceTSNodeMap.get(pv.id());
				} else {
					sourceTSNode = getTSNode(index, fromLong, true, true);
				}
				TSENode targetTSNode = getTSNode(index, targetLong, true, true);
				if (forward) {
					edge = graphManager.getEdgeBuilder().addEdge(graphManager, sourceTSNode, targetTSNode);
				} else {
					edge = graphManager.getEdgeBuilder().addEdge(graphManager, targetTSNode, sourceTSNode);
				}
				TSEdgeLabel lbl = edge.addLabel();
				// setName takes an Object, so the ORID set itself is passed as the label.
				lbl.setName((orid!=null) ? orid : link.info("link"));
				
				// With false the query reads in('Uses') straight from each record; with no ORIDs
				// the call does nothing.
				computeStmtsFromDataflow(false, orid, edge);
				
				targetTSNodeMap.put(tv.id(), targetTSNode);
			} else if (orid!=null) {
				
				TSENode sourceTSNode = null;
				// Only when no earlier link left a source map is the link's own source node drawn;
				// later links start from the previous targets.
				if (sourceTSNodeMap==null) {
					sourceTSNode = getTSNode(index, fromLong, true, true);
					sourceTSNodeMap = new HashMap<String, TSENode>();
					sourceTSNodeMap.put(pv.id(), sourceTSNode);
				}
				
				// Offset and size context of both ends, passed to translateOffToVarChild to name
				// variable child nodes.
				Integer pmo = (Integer) pv.getContext("memOffset");
				Integer pio = (Integer) pv.getContext("impactedOffset");
				Integer pis = (Integer) pv.getContext("impactedSize");
				Integer tmo = (Integer) tv.getContext("memOffset");
				Integer tio = (Integer) tv.getContext("impactedOffset");
				Integer tis = (Integer) tv.getContext("impactedSize");
				Map<String, TSENode> firstNodes = new HashMap<String, TSENode>();
				Map<String, TSENode> lastNodes = new HashMap<String, TSENode>();
				
				List<String> edgesInfo = new ArrayList<String>();
				
				for (String o : orid) {
					// Each ORID names either a DataFlow edge or, otherwise, a vertex treated as in
					// the branch below.
					OrientElement dfEdge = dbg.getElement(o);
					
					if ("DataFlow".equals(dfEdge.getProperty("@class"))) {
						// Backward, unless the link is marked "reverse impact direction", the
						// edge's IN vertex is the first node and its OUT vertex the second;
						// otherwise it is the other way round.
						Vertex firstV = ((OrientEdge) dfEdge).getVertex(((!forward) && (link.info("reverse impact direction")==null)) ? Direction.IN : Direction.OUT);
						String firstRid = firstV.getId().toString();
						TSENode tsNode1 = firstNodes.get(firstRid);
						if (tsNode1==null) {
							// A first vertex that the previous link ended at reuses that drawing
							// node, which joins the two links' drawings.
							if ((sourceTSNodeMap!=null) && (sourceTSNodeMap.get(firstRid)!=null)) {
								tsNode1 = sourceTSNodeMap.get(firstRid);
								firstNodes.put(firstRid, tsNode1);
							} else {
								tsNode1 = (TSENode) graph.addNode();
								tsNode1.setAttribute(VERTEX_ID, firstRid);
								setNodeUI(tsNode1, (String) firstV.getProperty("@class"));
								((List<TSNode>) graph.getAttributeValue("t" + index)).add(tsNode1);
								String name = firstV.getProperty("name");
								if ("Variable".equals(firstV.getProperty("@class"))) {
									name = Utils.translateOffToVarChild(firstV, pv.getVertexName(), pmo, pio, pis);
								}
								tsNode1.setName(name);
								firstNodes.put(firstRid, tsNode1);
							}
						}
						// The second vertex uses the opposite direction of the one chosen for the
						// first.
						Vertex secondV = ((OrientEdge) dfEdge).getVertex(((!forward) && (link.info("reverse impact direction")==null)) ? Direction.OUT : Direction.IN);
						String secondRid = secondV.getId().toString();
						TSENode tsNode2 = lastNodes.get(secondRid);
						if (tsNode2==null) {
							tsNode2 = (TSENode) graph.addNode();
							tsNode2.setAttribute(VERTEX_ID, secondRid);
							setNodeUI(tsNode2, (String) secondV.getProperty("@class"));
							((List<TSNode>) graph.getAttributeValue("t" + index)).add(tsNode2);
							String name = secondV.getProperty("name");
							if ("Variable".equals(secondV.getProperty("@class"))) {
								name = Utils.translateOffToVarChild(secondV, tv.getVertexName(), tmo, tio, tis);
							} else if ("SQLFieldProxy".equals(secondV.getProperty("@class"))) {
								String tn = secondV.getProperty("tableName");
								name = name + "-" + tn;
							}
							tsNode2.setName(name);
							lastNodes.put(secondRid, tsNode2);
							// Only second vertices go into targetTSNodeMap, so they alone can be
							// the sources of the next link.
							targetTSNodeMap.put(secondRid, tsNode2);
						}
						// Each record is stored as first|second|orid|isDF; the split below uses
						// "\\|" because split takes a regular expression.
						edgesInfo.add(firstRid + "|" + secondRid + "|" + o + "|" + Boolean.valueOf(true));
					} else {
						// A non-DataFlow record's first vertex is the first vertex reached over
						// its outgoing APDefinedBy edges.
						OrientVertex apui = (OrientVertex) dfEdge;
						Vertex firstV = apui.getVertices(Direction.OUT, "APDefinedBy").iterator().next();
						String firstRid = firstV.getId().toString();
						TSENode tsNode1 = firstNodes.get(firstRid);
						if (tsNode1==null) {
							if ((sourceTSNodeMap!=null) && (sourceTSNodeMap.get(firstRid)!=null)) {
								tsNode1 = sourceTSNodeMap.get(firstRid);
								firstNodes.put(firstRid, tsNode1);
							} else {
								tsNode1 = (TSENode) graph.addNode();
								tsNode1.setAttribute(VERTEX_ID, firstRid);
								setNodeUI(tsNode1, (String) firstV.getProperty("@class"));
								((List<TSNode>) graph.getAttributeValue("t" + index)).add(tsNode1);
								String name = firstV.getProperty("name");
								if ("Variable".equals(firstV.getProperty("@class"))) {
									name = Utils.translateOffToVarChild(firstV, pv.getVertexName(), pmo, pio, pis);
								}
								tsNode1.setName(name);
								firstNodes.put(firstRid, tsNode1);
							}
						}
		
						// The second end is the link's target impact node itself, drawn through
						// getTSNode so it can gain a program or job node.
						String secondRid = ig.getNode(targetLong).value().id();
						TSENode tsNode2 = lastNodes.get(secondRid);
						if (tsNode2==null) {
							tsNode2 = getTSNode(index, targetLong, true, true);
							lastNodes.put(secondRid, tsNode2);
							targetTSNodeMap.put(secondRid, tsNode2);
						}
						edgesInfo.add(firstRid + "|" + secondRid + "|" + o + "|" + Boolean.valueOf(false));
					}
				}
				
				// Joins each previous source to each new first vertex that is not already one of
				// the sources, so a change of record between links stays visible.
				if (sourceTSNodeMap!=null) {
					for (String sRid : sourceTSNodeMap.keySet()) {
						for (String firstRid : firstNodes.keySet()) {
							if (sourceTSNodeMap.keySet().contains(firstRid)) {
								continue;
							}
							String fRid = (forward) ? sRid : firstRid;
							String tRid = (forward) ? firstRid : sRid;
							TSENode tsNode1 = firstNodes.get(firstRid);
							TSENode fNode = (forward) ? sourceTSNodeMap.get(fRid) : tsNode1;
							TSENode tNode = (forward) ? tsNode1 : sourceTSNodeMap.get(tRid);
							TSEEdge relationEdge = graphManager.getEdgeBuilder().addEdge(graphManager, fNode, tNode);
							
							@SuppressWarnings("rawtypes")
							TSEdgeLabel relationLbl = relationEdge.addLabel();
							// The label is "Redefines" when a Redefines traversal in both
							// directions from one end reaches the other.
							Iterable<OrientElement> ret = dbg.command(new OCommandSQL("select 'Redefines' as relation from ( traverse both('Redefines') from  " +  fRid + ") where @rid = ".concat(tRid))).execute();
							String lbl = null;
							Iterator<OrientElement> iterator = ret.iterator();
							if (iterator.hasNext()) {
								lbl = iterator.next().getProperty("relation");
							}
							// Otherwise "ChildOf" is tried outward from the edge's from end, and
							// the "parent.lbl" message is the last fallback.
							if ((lbl==null) || lbl.isEmpty()) {
								ret = dbg.command(new OCommandSQL("select 'ChildOf' as relation from (traverse out('ChildOf') from  " +  fRid + " ) where @rid = ".concat(tRid))).execute();
								iterator = ret.iterator();
								if (iterator.hasNext()) {
									lbl = iterator.next().getProperty("relation");
								} else {
									lbl = Messages.getString(ImpactVarLevelGraphModel.class, "parent.lbl");
								}
							}
							relationLbl.setName(lbl);
						}
					}
				}
					
				// Edges are drawn once every node is known; a pair already joined reuses its edge,
				// so statement names from several ORIDs are merged onto one label.
				for (String einfo : edgesInfo) {
					String[] e = einfo.split("\\|");
					TSENode firstNode = firstNodes.get(e[0]);
					TSENode secondNode = lastNodes.get(e[1]);
					String dfRid = e[2];
					Boolean isDF = Boolean.valueOf(e[3]);
					
					TSENode fn = forward ? firstNode : secondNode;
					TSENode sn = forward ? secondNode : firstNode;
					
					edge = (TSEEdge) graph.getEdge(fn, sn);
					
					if (edge==null) {
						edge = graphManager.getEdgeBuilder().addEdge(graphManager, fn, sn);
					}
					
					computeStmtsFromDataflow(isDF, dfRid, edge);
				}
			}
			
			// Targets of this link become the sources of the next; a link that drew nothing hands
			// on an empty map.
			sourceTSNodeMap = targetTSNodeMap;
		}

		// One column was used, so the layout covers column 0 only.
		maxIndex = 1;

		monitor.done();
	}

	/**
	 * Adds one record's statement ids to the edge's DATA_FLOW_ORID_LIST and merges the statement
	 * type names into the edge's tooltip and first label without repeating names already present.
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	private void computeStmtsFromDataflow(Boolean isDf, String orid, TSEEdge edge) {
		
		List<String> list = (List<String>) edge.getAttributeValue(DATA_FLOW_ORID_LIST);
		if (list==null) {
			list = new ArrayList<String>();
			edge.setAttribute(DATA_FLOW_ORID_LIST, list);
		}
		// Each set is returned as a bracketed string, for example "[X, Y]"; dropping the first and
		// last characters and splitting on "," gives "X" and " Y", with the leading space kept.
		String query = 	"select set(fromUsage.in('Uses')[0]).asString() as stmts, " +
						"set(fromUsage.in('Uses')[0].type).asString() as names " +	
						"from  ";
		// For records that are not data flow the fromUsage step is removed, so Uses is read
		// straight from the record.
		if (!isDf) {
			query = query.replace("fromUsage.", "");
		}
		Iterable<OrientElement> ret = dbg.command(new OCommandSQL(query.concat(orid.toString()))).execute();
		if (ret.iterator().hasNext()) {
			OrientElement next = ret.iterator().next();
			String stmtsStr = next.getProperty("stmts");
			stmtsStr = stmtsStr.substring(1, stmtsStr.length() - 1);
			String[] stmts = stmtsStr.split(",");
			
			for (String s : stmts) {
				list.add(s);
			}
			String property = next.getProperty("names");		
			String name = property.substring(1, property.length() - 1);
			String tooltip = edge.getTooltipText();
			// A name already in the tooltip is not appended again.
			if (!tooltip.contains(name)) {
				tooltip += name;
				edge.setTooltipText(tooltip);
			}
			// The first label is reused, so an edge built by several calls keeps one label; for
			// example names A then B give "A, B".
			List<TSEdgeLabel> lblList = (List<TSEdgeLabel>) edge.getLabels();
			TSEdgeLabel lbl = null;
			if ((lblList==null) || lblList.isEmpty()) {
				lbl = edge.addLabel();
				lbl.setName("");
			} else {
				lbl = lblList.get(0);
			}
			if (!((String) lbl.getName()).contains(name)) {
				if (((String) lbl.getName()).isEmpty()) {
					lbl.setName(name);
				} else {
					lbl.setName(lbl.getName() + ", " + name);
				}
			}
		}
	}
	
	/**
	 * Set overload used by handlePath and buildSinglePath: queries all ORIDs at once, the set's
	 * bracketed string being the query's source, and adds a new label and replaces the tooltip on
	 * each call.
	 */
	@SuppressWarnings({ "unused" })
	private void computeStmtsFromDataflow(boolean isDF, Set<String> orid, TSEEdge edge) {
		
		// A null set leaves the edge untouched, without a label.
		if (orid!=null) {
			@SuppressWarnings("unchecked")
			List<String> list = (List<String>) edge.getAttributeValue(DATA_FLOW_ORID_LIST);
			if (list==null) {
				list = new ArrayList<String>();
				edge.setAttribute(DATA_FLOW_ORID_LIST, list);
			}
			String query = 	"select set(fromUsage.in('Uses')[0]).asString() as stmts, " +
							"set(fromUsage.in('Uses')[0].type).asString() as names " +	
							"from ";
			if (!isDF) {
				query = query.replace("fromUsage.", "");
			}
			// The set's string form, for example "[a, b]", follows "from" directly.
			Iterable<OrientElement> ret = dbg.command(new OCommandSQL(query.concat(orid.toString()))).execute();
			if (ret.iterator().hasNext()) {
				OrientElement next = ret.iterator().next();
				String stmtsStr = next.getProperty("stmts");
				stmtsStr = stmtsStr.substring(1, stmtsStr.length() - 1);
				String[] stmts = stmtsStr.split(",");
				
				for (String s : stmts) {
					list.add(s);
				}
				String name = next.getProperty("names");
				edge.setTooltipText(name);
				@SuppressWarnings("rawtypes")
				TSEdgeLabel lbl = edge.addLabel();
				lbl.setName(name);
			}
		}

	}	

	
	/**
	 * Method for setting the necessary attributes for a dotted edge.
	 * 
	 * @param withoutArrow - flag to add/not endPointS.
	 */
	public static TSECurvedEdgeUI getSpecialEdgeUI(boolean withoutArrow) {
		TSECurvedEdgeUI specialedgeui = new TSECurvedEdgeUI();
		if (withoutArrow) {
			specialedgeui.setProperty(new TSProperty("arrowType", 0));
		}
		// Line style 3 is the dotted style named in the method's comment; arrowType 0 is applied
		// only when withoutArrow is set.
		specialedgeui.setLineStyle(3);
		return specialedgeui;
	}	
	
	/**
	 * Always adds a new drawing node for the impact node nId in column idx, names it, and adds it
	 * to the "t" list for that column, which must already exist. A Variable with a "programName"
	 * context gets a program node; otherwise a node with a "stepVertexId" context gets a job node
	 * found over the step's incoming Steps edge.
	 */
	private TSENode getTSNode(int idx, Long nId, boolean addEntryGISV, boolean searchRelated) {
		
		Node node = ig.getNode(nId);
		Value value = node.value();
		String cls = "UNKNOWN";
		String relatedResourceCls = "UNKNOWN";
		String relatedResourceName = null;
		String relatedResourceVId = null;
		String relatedResourceEdgeLbl = null;
		Integer relatedPrgTypeId = null;
		
		if (value instanceof VertexValue) {
			cls = value.getVertexClass();
			// Only Variable vertices with a program name hang from a program node.
			if (("Variable".equals(cls)) && (value.getContext("programName")!=null)) {
				relatedResourceName = (String) value.getContext("programName");
				relatedPrgTypeId = (Integer) value.getContext("prg type id");
				relatedResourceVId = (String) value.getContext("prog_vertex_id");
				relatedResourceCls = "Program";
			}
		}
		
		TSENode tsNode = (TSENode) graph.addNode();
		tsNode.setAttribute(VERTEX_ID, value.id());
		// Start nodes of the impact graph are marked so setNodeUI shows their text in blue.
		if (ig.getStartNodes().contains(node)) {
			tsNode.setAttribute("node is input for callgraph", Boolean.TRUE);
		}
		
		if (addEntryGISV) {
			String clsLbl = Utils.getImpactLabel(cls);
			putEntryInGraphInventory(clsLbl, tsNode);
		}

		setNodeUI(tsNode, cls);
		
		@SuppressWarnings("unchecked")
		List<TSNode> nodes = (List<TSNode>) graph.getAttributeValue("t" + idx);
		nodes.add(tsNode);
		String name = Utils.getTSNodeName(dbg, value, cls, true);
		tsNode.setName(name);
		
		if (relatedResourceName==null) {
			// Reached only when no program is related, so a variable's program takes priority over
			// a job step.
			String stepORID = (String) value.getContext("stepVertexId");
			if (stepORID!=null) {
				Vertex stepVertex = dbg.getVertex(stepORID);
				Vertex jobVertex = stepVertex.getVertices(Direction.IN, "Steps").iterator().next();
				relatedResourceCls = "JCLJob";
				relatedResourceName = jobVertex.getProperty("name");
				relatedResourceVId = jobVertex.getId().toString();
				String jobMember = jobVertex.getProperty("member");
				// A job member that differs from the job name is added in parentheses, for example
				// name J1 with member M1 becomes "J1(M1)".
				if ((jobMember!=null) && !jobMember.isEmpty() && (!jobMember.equals(relatedResourceName))) {
					relatedResourceName += "(" + jobMember + ")";
				}
				relatedResourceEdgeLbl = stepVertex.getProperty("name");
			}
		}
		
		if (relatedResourceName!=null) {
			buildRelatedNode(idx, tsNode, relatedResourceCls, relatedResourceName, relatedPrgTypeId, relatedResourceVId, relatedResourceEdgeLbl, searchRelated, addEntryGISV);	
		}
				
		return tsNode;
	}

	/**
	 * Hangs tsNode from a program or job node in the same column by a gray, arrowless dotted edge
	 * marked "notFlow".
	 */
	private void buildRelatedNode(int idx, TSENode tsNode, String relatedResourceCls, String relatedResourceName,
			Integer relatedPrgTypeId, String relatedResourceVId, String edgeLbl, boolean searchRelated,
			boolean addEntryGISV) {
		TSENode prgNode = null;
		@SuppressWarnings("unchecked")
		Map<Integer, List<TSENode>>  prgNodesMap = (Map<Integer, List<TSENode>>) graph.getAttributeValue("p" + idx);
		// The map for the column is read back from the "p" attribute set when the column was
		// created.
		List<TSENode> prgNodes =prgNodesMap.get(idx);
		if (prgNodes==null) {
			prgNodes = new ArrayList<TSENode>();
			prgNodesMap.put(index, prgNodes);
		} else if (searchRelated) {
			// Only the last related node of the column is compared, so a variable rejoins a
			// program only when nothing else came between; for programs P, Q, P in that order, the
			// second P gets a new node.
			prgNode = prgNodes.get(prgNodes.size()-1);
			if (!prgNode.getName().equals(relatedResourceName)) {
				prgNode = null;
			} else {
				@SuppressWarnings("unchecked")
				List<TSENode> varNodes = (List<TSENode>) prgNode.getAttributeValue(VARIABLE_TSNODES);
				tsNode.setAttribute(RELATED_PRG_TSNODE_ATTRIBUTE, prgNode);
				varNodes.add(tsNode);
			}
		}
		
		if (prgNode==null) {
			prgNode = (TSENode) graph.addNode();
			prgNode.setAttribute(VERTEX_ID, relatedResourceVId);
			prgNode.setName(relatedResourceName);
			prgNode.setAttribute("prg type id", relatedPrgTypeId);
			setNodeUI(prgNode, relatedResourceCls);
			prgNodes.add(prgNode);
			List<TSENode> varNodes = new ArrayList<TSENode>();
			varNodes.add(tsNode);
			tsNode.setAttribute(RELATED_PRG_TSNODE_ATTRIBUTE, prgNode);
			prgNode.setAttribute(VARIABLE_TSNODES, varNodes);
			if (addEntryGISV) {
				putEntryInGraphInventory(relatedResourceCls, prgNode);
			}
		} 
		// The edge runs from the variable to its program or job, and the job step's name becomes
		// its label.
		TSEEdge edge = (TSEEdge) graphManager.addEdge(tsNode, prgNode);
		if (edgeLbl!=null) {
			TSEdgeLabel lbl = edge.addLabel();
			lbl.setName(edgeLbl);
		}
		// The connector at proportional offsets 0.5 and 0.0 fixes where the edge leaves the
		// variable node.
		TSEConnector connector = (TSEConnector)tsNode.addConnector();
		connector.setProportionalXOffset(0.5);
        connector.setProportionalYOffset(0.0);
        edge.setSourceConnector(connector);
		// "notFlow" tags the edge as a relation edge, apart from the data-flow edges.
		edge.setAttribute("notFlow", Boolean.TRUE);
		TSECurvedEdgeUI eui = getSpecialEdgeUI(true);
		eui.setLineColor(TSEColor.gray);
		edge.setUI(eui);
	}
	
	/**
	 * @see com.ez.graphs.viewer.callgraph.impact.ImpactAnnotatedGraphModel#setNodeUI(com.tomsawyer.graphicaldrawing.TSENode)
	 */
	@Override
	public void setNodeUI(TSENode node) {
		// The SVG style is used only when images are the chosen style and the node has an image;
		// otherwise the node's "Color" becomes its text color.
		TSESVGImage img = (TSESVGImage) node.getAttributeValue("uiImage");
		if (uiStyle==UI_STYLE_IMAGES && img!=null && img.toString()!=null) {
			node.setAttribute("uiStyle", "svg");
			node.setAttribute("Text_Color", TSEColor.black);
		} else {
			node.setAttribute("uiStyle", "!svg");
			Object textColor = node.getAttributeValue("Color");
			if (textColor!=null) {
				node.setAttribute("Text_Color", textColor);
			}
		}
		// Start-node blue is applied last, so it overrides both styles.
		if (node.hasAttribute("node is input for callgraph")) {
			node.setAttribute("Text_Color", TSEColor.blue);
		}	
	}	

	@SuppressWarnings("unchecked")
	private void putEntryInGraphInventory(String lbl, TSNode node) {
		// Groups nodes by class label for the inventory; the set keeps a node from being listed
		// twice under one label.
		Set<TSNode> nodes = (Set<TSNode>) outForGISV.get(lbl);
		if (nodes==null) {
			nodes = new HashSet<TSNode>();
			outForGISV.put(lbl, nodes);
		}
		nodes.add(node);
	}	
	
	private void putEntryInGraphInventory(boolean forward, int pathid, String lbl, List<TSNode> nodes) {
		// Each path gets its own PathLabelObj key holding its number and label; an existing key is
		// not replaced.
		PathLabelObj pthObj = new PathLabelObj(Integer.valueOf(pathid), nodes);
		pthObj.setPath(lbl);
		if (!outForGISV.containsKey(pthObj)) {
			outForGISV.put(pthObj, nodes);
		}
	}
	
	/**
	 * @see com.ez.graphs.viewer.callgraph.impact.ImpactAnnotatedGraphModel#updateDrawing()
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void updateDrawing() {	
		// Styles are reapplied to both the visible graph and the hidden nodes, so hidden nodes
		// look right when shown again.
		List<TSENode> nodes = (List<TSENode>) graph.nodes();
		if (nodes!=null) {
			for (TSENode node : nodes) {
				setNodeUI(node);
			}
		}
		TSDGraph hide = graph.hideOrHideFromGraph;
		if (hide!=null) {
			nodes = (List<TSENode>) hide.nodes();
			if (nodes!=null) {
				for (TSENode node : nodes) {
					setNodeUI(node);
				}			
			}
		}
	}
	
	/**
	 * Builds the input for a node once and caches it in the node's "APPLICABLE_INPUT" attribute; a
	 * null node gives null.
	 */
	public EZObjectType getApplicableInputType(TSNode gNode) {
		
		EZObjectType objType = null;
		
		if (gNode!=null) { 		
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
	 * Returns the single path analysis input type for the first node of the list.
	 */
	public EZObjectType getApplicableInputType(List<TSNode> nodelist) {

		EZObjectType objType = null;
		TSNode gNode = null;
		
		if (nodelist!=null && nodelist.size()>0) {
			gNode = nodelist.get(0);
		}			
		@SuppressWarnings("unchecked")
		Map<Long, Set<String>> edgesPath = (gNode!=null) ? (Map<Long, Set<String>>) gNode.getAttributeValue(EDGES_LISTS_FOR_PATH) : null;
		
		// Only nodes drawn by handlePath carry the path map, so nodes from buildSinglePath give
		// null here.
		if (gNode!=null && edgesPath!=null && edgesPath.size()>0) {
			objType = (EZObjectType) gNode.getAttributeValue("inputTypeForSinglePath");
			
			// The input is cached under "inputTypeForSinglePath", so later calls for the same
			// first node reuse it.
			if (objType==null) {
				objType = new EZImpactVarLvlSingleInputType();
				EZEntityID entity = new EZEntityID();
				objType.setEntID(entity);
				
				EZSourceProjectIDSg prjIdSg = new EZSourceProjectIDSg(((ProjectInfo) analysis.getContextValue("PROJECT_INFO")));
				entity.addSegment(prjIdSg);
				
				addInfoForSinglePathAnalysis(objType, edgesPath);
				gNode.setAttribute("inputTypeForSinglePath", objType);
			}
		}
		
		return objType;
	}

	/**
	 * Method for adding needed fields in the EZImpactVarLvlSingleInputType object to be used in a Single path Impact Analysis.
	 * 
	 * @param objType - EZImpactVarLvlSingleInputType object type - used for Single path Impact Analysis input.
	 * @param edgesPath - list containing impact edges for a path.
	 */
	private void addInfoForSinglePathAnalysis(EZObjectType objType, Map<Long, Set<String>> edgesPath) {
		
		// A non-empty map fills the input with direction, environment, graph source and path; an
		// empty or missing map switches the input to IgnoreContext, and a null input with no map
		// is left alone.
		if (edgesPath!=null && edgesPath.size()>0) {
			objType.addProperty("forward_key", analysis.getContextValue("forward_key"));
			objType.addProperty("env", analysis.getContextValue("env"));
			// The "impactOnDisk" system property, true when absent, chooses between passing the
			// folder and passing the in-memory graph.
			boolean onDisk = Boolean.parseBoolean(System.getProperty("impactOnDisk", "true"));
			if (!onDisk) {
				objType.addProperty("impact graph", getImpactGraph());
			} else {
				objType.addProperty("ig folder", igFolder.getAbsoluteFile());
			}
			// The shared counter goes with the input so a model opened from the same folder raises
			// it, and the folder outlives this model.
			objType.addProperty("disk_count", analysis.getContextValue("disk_count"));
			List<EZSourceImpactEdgesIdSg> sgs = new ArrayList<EZSourceImpactEdgesIdSg>();
			EZSourceImpactEdgesIdSg pathSg = new EZSourceImpactEdgesIdSg(edgesPath);
			sgs.add(pathSg);
			objType.addProperty("processAnalysisInfo", sgs);
			objType.addProperty("impact analysis name", Messages.getString(ImpactVarLevelGraphModel.class, "df.seg"));
			objType.setContext(ImpactVarLvlContext.class);
		} else if (objType!=null) {
			// processAnalysisInfo set to null leaves no path to analyze.
			objType.addProperty("processAnalysisInfo", null);
			objType.setContext(IgnoreContext.class);
		}	
	}			
	
	/**
	 * Looks up the node's record and builds its resource input through Utils.getResourceType, then
	 * adds path information when the node carries a path map; a node without VERTEX_ID gives null.
	 */
	private EZObjectType createApplicableInputType(TSNode gNode) {
		
		EZObjectType objType = null;
		
		Vertex vertex = null;

		String vertexId = (String) gNode.getAttributeValue(VERTEX_ID);

		if (vertexId!=null) { 
			vertex = dbg.getVertex(vertexId);
			
			ProjectInfo ezsourcePrj = (ProjectInfo) analysis.getContextValue("PROJECT_INFO");	
			objType = Utils.getResourceType(vertex, ezsourcePrj, true);
			@SuppressWarnings("unchecked")
			Map<Long, Set<String>> edgesPath = (Map<Long, Set<String>>) gNode.getAttributeValue(EDGES_LISTS_FOR_PATH);
			addInfoForSinglePathAnalysis(objType, edgesPath);
		}		
		
		return objType;
	}	
	
	/**
	 * Get the Vertex for a TSNode if has the "VERTEX_ID" attribute containing its ORID.
	 * 
	 * @param gNode - TS node the vertex shall be returned for.
	 * @return Vertex object type for the input TSNode.
	 */
	@Override
	protected Vertex getVertex(TSENode gNode) {
		
		Vertex vertex = null;
		
		String vertexId = (String) gNode.getAttributeValue(VERTEX_ID);	

		if (vertexId!=null) {
			vertex = dbg.getVertex(vertexId);
		}	
		
		return vertex;
	}	
	
	/**
	 * Builds a threaded layout command whose constraints come from the "t", "p" and "r"
	 * attributes; columns are read from 0 up to maxIndex and reading stops at the first column
	 * missing either list.
	 */
	@SuppressWarnings("unchecked")
	public TSCommand createCustomHLayoutCommand(TSDGraph graph) {
		
		int direction = 3;
		
		TSELayoutCommand layoutCommand = null;
		
		TSServiceInputData inputData = ((AnalysisGraphManager) graphManager).inputData;
		
		TSLayoutInputTailor inputTaylor = new TSLayoutInputTailor(inputData, graphManager);
		
		Map<Integer, List<TSENode>> columnAllNodes = new HashMap<Integer, List<TSENode>>();
		List<TSENode> headerNodes = new ArrayList<TSENode>();
		
		// Single path: variables are separated from programs, and programs are aligned and put in
		// sequence.
		if (isSinglePath) {
			for (int i=0; i<maxIndex; i++) {
				List<TSENode>  tsNodes = (List<TSENode>) graph.getAttributeValue("t" + i);
				Map<Integer, List<TSENode>>  prgNodesMap = (Map<Integer, List<TSENode>>) graph.getAttributeValue("p" + i);
				if ((tsNodes==null) || (prgNodesMap==null)) {
					break;
				}		
				List<TSENode> prgNodes = new ArrayList<TSENode>();
				for (List<TSENode> l : prgNodesMap.values()) {
					prgNodes.addAll(l);
				}
	
				inputTaylor.addSeparationConstraint(tsNodes, prgNodes, 0, 200, 0);
				
				inputTaylor.addAlignmentConstraint(prgNodes, 0, 0, 1);
	
				inputTaylor.addSequenceConstraint(prgNodes, direction, 100.0, 2);
			}
		} else {
			for (int i=0; i<maxIndex; i++) {
				List<TSENode>  tsNodes = (List<TSENode>) graph.getAttributeValue("t" + i);
				Map<Integer, List<TSENode>>  prgNodesMap = (Map<Integer, List<TSENode>>) graph.getAttributeValue("p" + i);
				if ((tsNodes==null) || (prgNodesMap==null)) {
					break;
				}
				// The first node of each column is a header; headers of several columns are
				// aligned below.
				if (tsNodes.size()>0) {
					if (!headerNodes.contains(tsNodes.get(0))) {
						headerNodes.add(tsNodes.get(0));
					}	
				}
				
				List<TSENode> prgNodes = new ArrayList<TSENode>();
				for (List<TSENode> l : prgNodesMap.values()) {
					prgNodes.addAll(l);
				}
				inputTaylor.addSeparationConstraint(tsNodes, prgNodes, 0, 200, 0);
				inputTaylor.addAlignmentConstraint(tsNodes, 0, 0, 1);
				inputTaylor.addAlignmentConstraint(prgNodes, 0, 0, 1);
				inputTaylor.addSequenceConstraint(tsNodes, direction, 100.0, 2);
				inputTaylor.addSequenceConstraint(prgNodes, direction, 100.0, 2);
				
				// Each program is aligned with the middle of its variables, at index size/2, so
				// five variables pick the third.
				for (TSENode prgNode : prgNodes) {
					@SuppressWarnings("unchecked")
					List<TSENode>  varNodes = (List<TSENode>) prgNode.getAttributeValue(VARIABLE_TSNODES);
					List<TSENode> nodeList = new ArrayList<TSENode>();
					nodeList.add(varNodes.get(varNodes.size()/2));
					nodeList.add(prgNode);
					inputTaylor.addAlignmentConstraint(nodeList, 1, 0, 0);
				}
				List<TSENode> colNodes = new ArrayList<TSENode>();
				colNodes.addAll(prgNodes);
				colNodes.addAll(tsNodes);
				columnAllNodes.put(i, colNodes);
			}
			// Neighboring columns are kept apart pairwise, column i from column i+1.
			for (int i=0; i<columnAllNodes.size()-1; i++) {
				List<TSENode> first = columnAllNodes.get(i);
				List<TSENode> second = columnAllNodes.get(i+1);
				inputTaylor.addSeparationConstraint(first, second, 0, 400, 2);
			}
			
			if (headerNodes.size()>1) {
				inputTaylor.addAlignmentConstraint(headerNodes, 1, 0, 1);
			}
			
			// Neighboring rows, one per pair that drew a path, are kept apart.
			for (int i=0; i<rows-1; i++) {
				List<TSENode>  rowNodes = (List<TSENode>) graph.getAttributeValue("r" + i);
				List<TSENode>  nextRowNodes = (List<TSENode>) graph.getAttributeValue("r" + (i+1));
				inputTaylor.addSeparationConstraint(rowNodes, nextRowNodes, 3, 200, 0);
			}
		}
		
		// Layout runs in a thread, shows no progress, and fits the drawing to the canvas.
		TSSwingCanvas canvas = (TSSwingCanvas) graphManager.getCurrentCanvas();
		TSInteractivePreferenceTailor layoutPreferenceTailor = new TSInteractivePreferenceTailor(canvas.getPreferenceData());
	
		layoutPreferenceTailor.setThreadedLayout(true);
		layoutPreferenceTailor.setShowLayoutProgress(false);
		layoutPreferenceTailor.setDrawingFitToCanvas();		
		
		// The worker's after-layout step only logs, so nothing further runs once layout ends.
		layoutCommand = new TSELayoutCommand((TSEGraph) graph, canvas, inputData, 1) {
			protected TSBaseLayoutWorker createLayoutWorker() {
				return new TSSwingLayoutWorker(this) {
					public void processEventsAfterLayout() {
						L.debug("nothing to process after layout");
					}
				};
			}
		};
		// Coalesced so the command merges with neighboring commands.
		layoutCommand.setCoalesced(true);
		
		return layoutCommand;
	}	
	
	/**
	 * Opens the OrientDB graph from env through ConnectionUtils; env is kept so dispose can
	 * release the same connection.
	 */
	public OrientExtendedGraph createOrientGraph(Properties env) {
		if (dbg != null)
			throw new IllegalStateException("graph already instantiated");
		dbg = ConnectionUtils.getNoTxGraph(env);
		this.env = env;
		return dbg;
	}
	
	/**
	 * Reopens the disk graph from igFolder when ig has been cleared.
	 */
	private ImpactGraph getImpactGraph() {
		if (ig==null) {
			ig = new DiskGraph(true, igFolder, null);
		}
		return ig;
	}	
	
	/**
	 * Each release step has its own try block, so a failure in one still lets the others run and
	 * the fields are always cleared.
	 */
	@Override
	public void dispose() {
		try {
			ConnectionUtils.releaseGraph(dbg, env);
		} catch (Exception e) {
			L.error("while closing graph", e);
		} finally {
			dbg = null;
			env = null;
		}
		try {
			// The impact graph is closed here only when this model opened it from disk; a
			// context-supplied graph is just dropped.
			if ((igFolder!=null) && (ig!=null)) {
				ig.close();
			}
		} catch (Exception e) {
			L.error("while closing ImpactGraph ", e);
		} finally {
			ig = null;
		}
		if (igFolder!=null) {
			AtomicInteger diskCount = (AtomicInteger) analysis.getContextValue("disk_count");
			// The last model sharing the disk graph deletes the folder's parent directory.
			if (diskCount.decrementAndGet()==0) {
				FileUtils.deleteFolder(igFolder.getParentFile());
			}			
			igFolder = null;
		}
		super.dispose();
	}	
	
	/**
	 * Compute the TextSelectionInFile attribute for the nodes in the input paths.
	 * 
	 * @param tsmember - tsmember object to compute the attribute for.
	 * @return true if the attribute was found and object could be set on the node, null otherwise.
	 */
	@SuppressWarnings("unchecked")
	public Object computeFileAttribute(TSGraphMember tsmember) {
		
		Object compute = null;
		List<String> orids = (List<String>) tsmember.getAttributeValue(DATA_FLOW_ORID_LIST);
		// Edges carry ORID lists and get a set of source selections, one per ORID; nodes with a
		// record id get one selection; the result is TRUE when something was set and null
		// otherwise.
		if (orids!=null) {
			Set<TextSelectionInFile> tsfSet = new HashSet<TextSelectionInFile>();
			for (String orid : orids) {
				TextSelectionInFile tsf = computeSourceInfoForDataflow(orid);
				tsfSet.add(tsf);
			}
			com.ez.cobol.callgraph.utils.Utils.setFileAttribute(tsmember, tsfSet);
			compute = Boolean.valueOf(true);
		} else if (tsmember.hasAttribute(VERTEX_ID)) {
			String vertexId = tsmember.getAttributeValue(VERTEX_ID).toString();
			Vertex v = dbg.getVertex(vertexId);
			TextSelectionInFile tsf = Utils.computeSourceInfoForVertex(v);
			if (tsf!=null) {
				com.ez.cobol.callgraph.utils.Utils.setFileAttribute(tsmember, tsf);
				compute = Boolean.valueOf(true);
			}
		}
		
		return compute;
	}

	/**
	 * Get the TextSelectionInFile object for an ORID value.
	 *  
	 * @param dataFlowORID - ORID value.
	 * @return TextSetectionInFile object.
	 */
	private TextSelectionInFile computeSourceInfoForDataflow(String dataFlowORID) {
		// A null ORID gives null without a database lookup.
		if (dataFlowORID==null) {
			return null;
		}
		
		Vertex v = dbg.getVertex(dataFlowORID);
		return Utils.computeSourceInfoForVertex(v);
	}	

	/**
	 * Keeps the text up to its second comma and adds "[...]": "a,b,c" becomes "a,b[...]", "a,b"
	 * stays as is, and null becomes "defaultName".
	 */
	public String truncate(String edgeLbl) {
		if (edgeLbl==null) {
			return "defaultName";
		}
		String result = edgeLbl;
		int firstCommaIndex = edgeLbl.indexOf(",");
		// A comma at position 0 does not count, so ",a,b" is returned unchanged.
		if (firstCommaIndex>0) {
			int secondCommaIndex = edgeLbl.indexOf(",", firstCommaIndex+1);
			if (secondCommaIndex>0) {
				result = edgeLbl.substring(0, secondCommaIndex);
				result += "[...]"; 
			}
		}
		return result;
	}	
	
}
