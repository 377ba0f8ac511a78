// Stand-in for the graph-drawing library: a graph with its direct nodes, edges and attributes.
package com.tomsawyer.drawing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.tomsawyer.graph.TSEdge;
import com.tomsawyer.graph.TSNode;

public class TSDGraph {

	protected final List<TSNode> nodeList = new ArrayList<>();
	protected final List<TSEdge> edgeList = new ArrayList<>();
	private final Map<String, Object> attributes = new LinkedHashMap<>();

	/** The direct nodes, as a new list. */
	public List nodes() {
		return new ArrayList<>(nodeList);
	}

	/** The edges between direct nodes, as a new list. */
	public List edges() {
		return new ArrayList<>(edgeList);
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
}
