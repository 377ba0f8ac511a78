// Stand-in for the graph-drawing library: a graph that creates and finds its nodes and edges.
package com.tomsawyer.graphicaldrawing;

import java.util.ArrayList;
import java.util.List;

import com.tomsawyer.drawing.TSDGraph;
import com.tomsawyer.graph.TSNode;

public class TSEGraph extends TSDGraph {

	public TSEGraph hideOrHideFromGraph;

	private final TSEGraphManager manager;
	/** The node this graph is the child graph of, or null. */
	TSENode parentNode;

	TSEGraph(TSEGraphManager manager) {
		this.manager = manager;
	}

	public TSENode addNode() {
		TSENode node = new TSENode(this);
		nodeList.add(node);
		return node;
	}

	/**
	 * A directed edge from the first node to the second; it belongs to their graph when both lie in the
	 * same one, else it joins two graphs and belongs to none.
	 */
	public TSEEdge addEdge(TSNode from, TSNode to) {
		TSEGraph owner = from.getOwnerGraph() == to.getOwnerGraph() ? (TSEGraph) from.getOwnerGraph() : null;
		TSEEdge edge = new TSEEdge(owner, from, to);
		if (owner != null)
			owner.edgeList.add(edge);
		return edge;
	}

	/** The edge from the first node to the second, or null. */
	public TSEEdge getEdge(TSNode from, TSNode to) {
		for (Object edge : from.outEdges())
			if (((TSEEdge) edge).getTargetNode() == to)
				return (TSEEdge) edge;
		return null;
	}

	public boolean hasEdge(TSNode from, TSNode to) {
		return getEdge(from, to) != null;
	}

	public void setName(String name) {
	}

	public boolean hasSelectedNodes() {
		return !selectedNodes().isEmpty();
	}

	/** The nodes of this graph whose selection flag is set. */
	public List selectedNodes() {
		List<TSENode> selected = new ArrayList<>();
		for (Object node : nodeList)
			if (node instanceof TSENode && ((TSENode) node).isSelected())
				selected.add((TSENode) node);
		return selected;
	}

	/** The edges of this graph whose selection flag is set. */
	public List selectedEdges() {
		List<TSEEdge> selected = new ArrayList<>();
		for (Object edge : edgeList)
			if (((TSEEdge) edge).isSelected())
				selected.add((TSEEdge) edge);
		return selected;
	}

	public int getSelectedEdgesCount() {
		return selectedEdges().size();
	}

	/** Removes the graph from its manager and drops its nodes and edges. */
	public void dispose() {
		manager.graphs.remove(this);
		nodeList.clear();
		edgeList.clear();
	}
}
