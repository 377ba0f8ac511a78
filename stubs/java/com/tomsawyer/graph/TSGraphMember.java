// Stand-in for the graph-drawing library: a node or edge with its owner graph, name and attributes.
package com.tomsawyer.graph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.tomsawyer.drawing.TSDGraph;

public abstract class TSGraphMember {

	private final Map<String, Object> attributes = new LinkedHashMap<>();
	private final TSDGraph ownerGraph;
	private Object name;

	protected TSGraphMember(TSDGraph ownerGraph) {
		this.ownerGraph = ownerGraph;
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

	/** The names in the order they were first set. */
	public List getAttributeNames() {
		return new ArrayList<>(attributes.keySet());
	}

	public void setName(Object name) {
		this.name = name;
	}

	public Object getName() {
		return name;
	}

	/** The graph the member was added to; null for an edge between two graphs. */
	public TSDGraph getOwnerGraph() {
		return ownerGraph;
	}

	public abstract Object getTypeObjectKey();
}
