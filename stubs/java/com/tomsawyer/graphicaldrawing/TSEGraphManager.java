// Stand-in for the graph-drawing library: the graph manager holding the graphs, builders, attributes and canvas; it draws nothing.
package com.tomsawyer.graphicaldrawing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.builder.TSEdgeBuilder;
import com.tomsawyer.graphicaldrawing.builder.TSNodeBuilder;
import com.tomsawyer.interactive.swing.TSSwingCanvas;

public class TSEGraphManager {

	final List<TSEGraph> graphs = new ArrayList<>();
	private final Map<String, Object> attributes = new LinkedHashMap<>();
	private TSNodeBuilder nodeBuilder = new TSNodeBuilder();
	private TSEdgeBuilder edgeBuilder = new TSEdgeBuilder();
	private TSSwingCanvas canvas;

	/** A new empty graph owned by this manager. */
	public TSEGraph addGraph() {
		TSEGraph graph = new TSEGraph(this);
		graphs.add(graph);
		return graph;
	}

	/**
	 * The graph shown: the last added graph that is not the child graph of a node (a new one when
	 * there is none).
	 */
	public TSEGraph getMainDisplayGraph() {
		for (int i = graphs.size() - 1; i >= 0; i--)
			if (graphs.get(i).parentNode == null)
				return graphs.get(i);
		return addGraph();
	}

	/** A directed edge from the first node to the second. */
	public TSEEdge addEdge(TSNode from, TSNode to) {
		return ((TSEGraph) from.getOwnerGraph()).addEdge(from, to);
	}

	/** Setting null removes the attribute. */
	public void setAttribute(String attr, Object value) {
		if (value == null)
			attributes.remove(attr);
		else
			attributes.put(attr, value);
	}

	public Object getAttributeValue(String attr) {
		return attributes.get(attr);
	}

	public boolean hasAttribute(String attr) {
		return attributes.containsKey(attr);
	}

	public void removeAttribute(String attr) {
		attributes.remove(attr);
	}

	public TSNodeBuilder getNodeBuilder() {
		return nodeBuilder;
	}

	public void setNodeBuilder(TSNodeBuilder nodeBuilder) {
		this.nodeBuilder = nodeBuilder;
	}

	public TSEdgeBuilder getEdgeBuilder() {
		return edgeBuilder;
	}

	public void setEdgeBuilder(TSEdgeBuilder edgeBuilder) {
		this.edgeBuilder = edgeBuilder;
	}

	/** The selected nodes of all graphs of this manager. */
	public List selectedNodes() {
		List<Object> selected = new ArrayList<>();
		for (TSEGraph graph : graphs)
			selected.addAll(graph.selectedNodes());
		return selected;
	}

	public TSSwingCanvas getCurrentCanvas() {
		if (canvas == null)
			canvas = new TSSwingCanvas();
		return canvas;
	}

	public void startBatchProcessing(boolean b) {
	}

	public void endBatchProcessing() {
	}
}
