// Stand-in for the graph-drawing library: creates nodes carrying the builder's attributes; shapes are not kept.
package com.tomsawyer.graphicaldrawing.builder;

import java.util.LinkedHashMap;
import java.util.Map;

import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.ui.composite.TSCompositeNodeUI;

public class TSNodeBuilder {

	private final Map<String, Object> attributes = new LinkedHashMap<>();
	private final TSCompositeNodeUI nodeUI = new TSCompositeNodeUI();

	/** A new node in the graph, with the builder's attributes. */
	public TSENode addNode(TSEGraph graph) {
		TSENode node = graph.addNode();
		attributes.forEach(node::setAttribute);
		return node;
	}

	/** A default given to the nodes made afterwards. */
	public void setAttribute(String attr, Object value) {
		attributes.put(attr, value);
	}

	public void setShape(Object shape) {
	}

	public void setResizability(int resizability) {
	}

	public TSCompositeNodeUI getNodeUI() {
		return nodeUI;
	}
}
