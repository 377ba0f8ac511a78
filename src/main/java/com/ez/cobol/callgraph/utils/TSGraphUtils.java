package com.ez.cobol.callgraph.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;
import com.tomsawyer.graph.TSEdge;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.complexity.TSENestingManager;

/**
 * Project nodes of the graphs that span several projects: each project is a node whose child graph holds the
 * project's nodes.
 */
@SuppressWarnings("unchecked")
public class TSGraphUtils {

	public static final String PRJ_NODE_ATTR = "is ts node for project";
	public static final String PRJ_SG_ATTR = "MAINFRAME_PROJECT_ID_SG";
	public static final String CHILD_GRAPHS_ATTR = "child_graphs";
	public static final String PROJECTS_MAP_ATTR = "Projects_TS_map";
	public static final String INPUT_PRJ_ATTR = "markPrjAsInput";

	/**
	 * @return the project segments of the mainframe projects, by project name
	 */
	public static Map<String, EZSourceProjectIDSg> computeAllPrj(List<ProjectInfo> projects) {
		// LinkedHashMap keeps the order of the list. Eclipse projects are left out, and a later
		// project with the same name replaces the earlier segment but keeps its position.
		Map<String, EZSourceProjectIDSg> res = new LinkedHashMap<String, EZSourceProjectIDSg>();
		if (projects != null) {
			for (ProjectInfo prj : projects) {
				if (!prj.isEclipse()) {
					res.put(prj.getName(), new EZSourceProjectIDSg(prj));
				}
			}
		}
		return res;
	}

	/**
	 * @param create true lets the project node and its child graph be created when they do not exist yet
	 * @return the child graph of the project's node in the parent graph, or null
	 */
	public static TSEGraph getOrCreatePrjChildGraph(TSEGraphManager gm, TSEGraph parent, EZSourceProjectIDSg prjSg,
			boolean create) {
		String prjName = prjSg.getProjectName();
		// The lookup does not expand, so an existing project node stays collapsed or expanded as
		// it was.
		TSEGraph child = getPrjChildGraph(gm, parent, prjName, false);
		if (child != null || !create) {
			return child;
		}
		TSENode prjNode = (TSENode) parent.addNode();
		prjNode.setName(prjName);
		prjNode.setAttribute(PRJ_NODE_ATTR, Boolean.TRUE);
		prjNode.setAttribute(PRJ_SG_ATTR, prjSg);
		// Projects in the manager's input set get their node marked as input of the call graph.
		Set<String> inputPrjs = (Set<String>) gm.getAttributeValue(INPUT_PRJ_ATTR);
		if (inputPrjs != null && inputPrjs.contains(prjName)) {
			prjNode.setAttribute("node is input for callgraph", Boolean.TRUE);
		}
		// The child graph carries its own project segment, plus empty per-project maps for the
		// nodes added to it later.
		child = gm.addGraph();
		child.setAttribute(PRJ_SG_ATTR, prjSg);
		child.setAttribute("mainframe project name", prjName);
		child.setAttribute("TS nodes per project", new HashMap<String, TSENode>());
		child.setAttribute("levelMap", new HashMap<Object, List<TSENode>>());
		prjNode.setChildGraph(child);
		// A newly created project node is always expanded, so its child graph shows.
		TSENestingManager.expand(prjNode);

		// The manager-level map and set are created on the first project node; the map keeps the
		// latest node for each project name.
		Map<String, Object> prjMap = (Map<String, Object>) gm.getAttributeValue(PROJECTS_MAP_ATTR);
		if (prjMap == null) {
			prjMap = new HashMap<String, Object>();
			gm.setAttribute(PROJECTS_MAP_ATTR, prjMap);
		}
		prjMap.put(prjName, prjNode);
		Set<TSEGraph> childGraphs = (Set<TSEGraph>) gm.getAttributeValue(CHILD_GRAPHS_ATTR);
		if (childGraphs == null) {
			childGraphs = new HashSet<TSEGraph>();
			gm.setAttribute(CHILD_GRAPHS_ATTR, childGraphs);
		}
		childGraphs.add(child);
		return child;
	}

	/**
	 * @return the child graph of the project's node in the parent graph, or null when there is none
	 */
	public static TSEGraph getPrjChildGraph(TSEGraphManager gm, TSEGraph parent, String prjName, boolean expand) {
		List<TSENode> nodes = parent.nodes();
		for (TSENode node : nodes) {
			EZSourceProjectIDSg sg = (EZSourceProjectIDSg) node.getAttributeValue(PRJ_SG_ATTR);
			// Only nodes that have the project flag and a segment with this project name match,
			// and the first match is returned.
			if (node.hasAttribute(PRJ_NODE_ATTR) && sg != null && prjName.equals(sg.getProjectName())) {
				// With expand true, a collapsed project node is opened before its child graph is
				// returned.
				if (expand && !node.isExpanded()) {
					TSENestingManager.expand(node);
				}
				return node.getChildGraph();
			}
		}
		return null;
	}

	/**
	 * @return whether an edge from -> to exists, between graphs included
	 */
	public static boolean extCallEdgeExists(TSENode from, TSENode to) {
		// Out edges are built again on every call, and the target is compared by identity, not
		// equality.
		List<TSEdge> edges = from.buildOutEdges();
		for (TSEdge edge : edges) {
			if (edge.getTargetNode() == to) {
				return true;
			}
		}
		return false;
	}
}
