// Stand-in for the graph-drawing library: creates edges carrying the builder's attributes.
package com.tomsawyer.graphicaldrawing.builder;

import java.util.LinkedHashMap;
import java.util.Map;

import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSENode;

public class TSEdgeBuilder {

	private final Map<String, Object> attributes = new LinkedHashMap<>();

	/** A new directed edge, from and to may lie in different graphs. */
	public TSEEdge addEdge(TSEGraphManager graphManager, TSENode from, TSENode to) {
		TSEEdge edge = graphManager.addEdge(from, to);
		attributes.forEach(edge::setAttribute);
		return edge;
	}

	/** A default given to the edges made afterwards. */
	public void setAttribute(String attr, Object value) {
		attributes.put(attr, value);
	}
}
