// Stand-in for the graph-drawing library: expanding nodes and listing nested graphs.
package com.tomsawyer.graphicaldrawing.complexity;

import java.util.List;

import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSENode;

public class TSENestingManager {

	public static void expand(TSENode node) {
		node.setExpanded(true);
	}

	/** Appends the child graphs of the graph's nodes, and theirs, to the list. */
	public static void buildAllNestedGraphList(TSEGraph graph, List<? super TSEGraph> list, boolean b) {
		for (Object node : graph.nodes()) {
			TSEGraph child = ((TSENode) node).getChildGraph();
			if (child != null) {
				list.add(child);
				buildAllNestedGraphList(child, list, b);
			}
		}
	}
}
