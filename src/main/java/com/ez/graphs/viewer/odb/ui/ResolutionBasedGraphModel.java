package com.ez.graphs.viewer.odb.ui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ez.cobol.callgraph.utils.Utils;
import com.ez.graphs.viewer.callgraph.utils.GraphUtils;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.mainframe.data.utils.TextSelectionInFile;
import com.ez.mainframe.gui.graphs.AnnotatedGraphModel;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.analysis.graph.AnalysisGraphManager;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.impls.orient.OrientExtendedGraph;
import com.tomsawyer.graph.TSEdge;
import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSENode;

/**
 * Graph model drawn from the graph database of a project: nodes stand for the vertices the job resolved (proxies
 * resolved to what they stand for), for external targets and for named nodes without a vertex.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public abstract class ResolutionBasedGraphModel extends AnnotatedGraphModel {

	/** node attribute: the legend label of the node's type */
	public static final String NODE_TYPE = "node type";

	public static final String NO_RESULTS_NODE_LABEL = "No results";
	public static final String API_TS_INVENTORY_LBL = "APIs";
	public static final String NOT_REACHABLE_APITARGETS_INVENTORY_LBL = "Not reachable API targets";

	protected static final String TS_NODES = "TS nodes per project";

	protected ProjectInfo ezsourcePrj;
	/** when true the inputs are not marked as such */
	protected boolean isSrvCross = false;
	/** set when a "no path" marker belongs in the legend */
	protected boolean no_path_legend_entry = false;

	public ResolutionBasedGraphModel() {
	}

	/**
	 * Starts a new graph, with empty legend sets and structure entries.
	 */
	protected void initGraph() {
		// Each call starts a fresh graph on the manager and empties the legend sets.
		graph = (TSEGraph) ((AnalysisGraphManager) graphManager).addGraph();
		nodeTypesSetForLegend.clear();
		edgeTypesSetForLegend.clear();
		restrictionTypesSetForLegend.clear();
		if (outForGISV != null) {
			outForGISV.clear();
		}
		// The manager holds these same set objects, so later additions reach the legend without
		// setting them again.
		graphManager.setAttribute("node types set for legend", nodeTypesSetForLegend);
		graphManager.setAttribute("edge types set for legend", edgeTypesSetForLegend);
	}

	/**
	 * @return the graph database of the analysis (opened lazily)
	 */
	protected OrientExtendedGraph getOrientDbg() {
		return null;
	}

	// The project name is not used here.
	protected OrientExtendedGraph getOrientDbg(String prjName) {
		return getOrientDbg();
	}

	/**
	 * Ends a load, the graph database still open.
	 */
	protected void postLoadGraph(IProgressMonitor monitor) {
		findAnnotations(monitor);
	}

	protected EZObjectType createApplicableInputType(TSNode gNode) {
		return (EZObjectType) gNode.getAttributeValue("APPLICABLE_INPUT");
	}

	/**
	 * @return whether the call of the edge is dynamic (its target is computed at run time)
	 */
	public boolean considerStmtAsDynamic(TSEdge edge) {
		// A missing attribute counts as not dynamic.
		return Boolean.TRUE.equals(edge.getAttributeValue("DYNAMIC_CALL"));
	}

	protected TSENode getOrCreateTSNode(Vertex proxyV, String fileName, boolean isPrg) {
		return getOrCreateTSNode(graph, proxyV, fileName, isPrg);
	}

	/**
	 * The node of the vertex in the graph, created when the graph has none yet. A proxy is drawn as what it stands
	 * for (ProxyFor); the node is registered in the graph attribute "TS nodes per project" under both rids.
	 */
	protected TSENode getOrCreateTSNode(TSEGraph g, Vertex v, String fileName, boolean isPrg) {
		// The map belongs to the graph and is created on first use.
		Map<String, TSENode> tsNodes = (Map<String, TSENode>) g.getAttributeValue(TS_NODES);
		if (tsNodes == null) {
			tsNodes = new HashMap<String, TSENode>();
			g.setAttribute(TS_NODES, tsNodes);
		}
		String rid = v.getId().toString();
		// Looking up the given rid first means a vertex seen before, proxy or not, needs no
		// traversal.
		TSENode node = tsNodes.get(rid);
		if (node != null) {
			return node;
		}
		Vertex real = v;
		// Only the first ProxyFor target is used; a vertex without one stands for itself.
		Iterator<Vertex> it = v.getVertices(Direction.OUT, "ProxyFor").iterator();
		if (it.hasNext()) {
			real = it.next();
		}
		String realRid = real.getId().toString();
		// Another proxy of the same target reuses that target's node.
		node = tsNodes.get(realRid);
		if (node == null) {
			node = (TSENode) g.addNode();
			String cls = (String) real.getProperty("@class");
			// fileName wins over the vertex name; with neither, the RID is the name.
			Object name = fileName != null ? fileName : real.getProperty("name");
			node.setName(name == null ? realRid : name.toString());
			node.setAttribute("VERTEX_ID", realRid);
			Object type = real.getProperty("type");
			// The program type is kept only for programs and only when it is an Integer.
			if (isPrg && type instanceof Integer) {
				node.setAttribute("prg type id", type);
			}
			if (ezsourcePrj != null) {
				EZObjectType input = com.ez.graphs.viewer.odb.utils.Utils.getResourceType(real, ezsourcePrj, false);
				if (input != null) {
					node.setAttribute("APPLICABLE_INPUT", input);
				}
			}
			TextSelectionInFile source = com.ez.graphs.viewer.odb.utils.Utils.computeSourceInfoForVertex(real);
			if (source != null) {
				Utils.setFileAttribute(node, source);
			}
			com.ez.graphs.viewer.odb.utils.Utils.setResourceUIStyle(node, cls, nodeTypesSetForLegend, false, null);
			String nodeType = com.ez.graphs.viewer.odb.utils.Utils.getNodeLabel(cls, false);
			node.setAttribute(NODE_TYPE, nodeType);
			putEntriesInGISV(graphManager, nodeType, node);
			setNodeUI(node);
			// The node is registered under the real RID here and under the given rid below; for a
			// non-proxy both are the same key.
			tsNodes.put(realRid, node);
		}
		tsNodes.put(rid, node);
		return node;
	}

	/**
	 * @return the file name prefixed with the physical name of the file usage, when it has one
	 */
	protected String addPhysicalNameToFile(Vertex fileUsage, String fileName) {
		Object physical = fileUsage.getProperty("physicalName");
		// A null or empty physical name leaves the name as is; physical "A.B" and file "F" give
		// "A.B - F".
		if (physical == null || physical.toString().isEmpty()) {
			return fileName;
		}
		return physical + " - " + fileName;
	}

	/**
	 * The node of an external call target (a target in another project or region, found by name only).
	 */
	protected TSENode getOrCreateExtNode(String name, String targetTypeDescr, String tsType, String location,
			String locTypeDescr, String prgType) {
		// Type and location are part of the key, so one name in two locations gives two nodes; a
		// null location shows as "null" in the key.
		String key = "ext:" + tsType + ":" + location + ":" + name;
		// A prgType that is not a number makes Integer.valueOf throw.
		TSENode node = getOrCreateNamedNode(key, name, tsType, prgType != null ? Integer.valueOf(prgType) : null);
		// Attributes, tooltip and inventory entry are set again on every call, even for an
		// existing node; the inventory set keeps one copy.
		node.setAttribute("EXT_TARGET_TYPE", targetTypeDescr);
		if (location != null) {
			node.setAttribute("EXT_LOCATION", location);
			node.setAttribute("EXT_LOCATION_TYPE", locTypeDescr);
		}
		node.setTooltipText(targetTypeDescr + ": " + name + (location != null ? " (" + locTypeDescr + ": " + location + ")" : ""));
		putEntriesInGISV(graphManager, (String) node.getAttributeValue(NODE_TYPE), node);
		return node;
	}

	/**
	 * The node named so, of the node type, for an object that has no vertex.
	 */
	protected TSENode getOrCreateNodeNoVertex(String name, String nodeType) {
		// The "novertex:" prefix keeps these keys apart from external keys and RIDs in the shared
		// map.
		return getOrCreateNamedNode("novertex:" + nodeType + ":" + name, name, nodeType, null);
	}

	/**
	 * @param prgType the program type of the node ("prg type id"), which its legend entry follows; may be null
	 */
	private TSENode getOrCreateNamedNode(String key, String name, String nodeType, Integer prgType) {
		// Uses the current graph, where getOrCreateTSNode takes the graph as an argument.
		Map<String, TSENode> tsNodes = (Map<String, TSENode>) graph.getAttributeValue(TS_NODES);
		if (tsNodes == null) {
			tsNodes = new HashMap<String, TSENode>();
			graph.setAttribute(TS_NODES, tsNodes);
		}
		TSENode node = tsNodes.get(key);
		if (node == null) {
			node = (TSENode) graph.addNode();
			node.setName(name);
			// Set before the style, because the legend entry follows the program type.
			if (prgType != null) {
				node.setAttribute("prg type id", prgType);
			}
			com.ez.graphs.viewer.odb.utils.Utils.setResourceUIStyle(node, nodeType, nodeTypesSetForLegend, false, null);
			node.setAttribute(NODE_TYPE, com.ez.graphs.viewer.odb.utils.Utils.getNodeLabel(nodeType, false));
			setNodeUI(node);
			tsNodes.put(key, node);
		}
		return node;
	}

	/**
	 * The call edge from -> to for the statements (one edge per pair and statement type).
	 * 
	 * @return the edge, or null when a node is missing
	 */
	protected TSEEdge makeCallExtEdge(TSENode from, TSENode to, Set<String> stmtRids, String stmtType) {
		// Without both nodes, no edge is made.
		if (from == null || to == null) {
			return null;
		}
		TSEEdge edge = GraphUtils.getOrCreateEdge(graphManager, from, to, null, stmtType);
		if (stmtRids != null) {
			for (String stmtRid : stmtRids) {
				GraphUtils.collectStmtRidForEdge(edge, stmtRid);
			}
		}
		Object type = com.ez.cobol.callgraph.utils.CallgraphEdgeUtils.getEdgeTypeByStmt(stmtType);
		if (type != null) {
			edgeTypesSetForLegend.add(type);
		}
		return edge;
	}

	/**
	 * Files the node under the label of the structure view; in the per-project inventory ("ue inventory") under the
	 * label, then the name of the node's project.
	 * 
	 * @param gm the graph manager when the entry may belong to the per-project inventory, or null
	 */
	protected void putEntriesInGISV(TSEGraphManager gm, String label, TSENode node) {
		Map target = outForGISV;
		Object key = label;
		// Without a manager or a "ue inventory" attribute the node goes to the structure view
		// under its label.
		if (gm != null && gm.getAttributeValue("ue inventory") != null) {
			Map<Object, Map> ueInventory = (Map<Object, Map>) gm.getAttributeValue("ue inventory");
			EZSourceProjectIDSg prj = (EZSourceProjectIDSg) node.getOwnerGraph().getAttributeValue("MAINFRAME_PROJECT_ID_SG");
			target = ueInventory.computeIfAbsent(label, k -> new HashMap());
			// A node whose graph has no project id is filed under "".
			key = prj != null ? prj.getProjectName() : "";
		}
		// Sets keep each node once per key.
		Set<TSENode> nodes = (Set<TSENode>) target.get(key);
		if (nodes == null) {
			nodes = new HashSet<TSENode>();
			target.put(key, nodes);
		}
		nodes.add(node);
	}
}
