// Stand-in for the graph-drawing library: questions on the expanded state of nested nodes.
package com.tomsawyer.drawing.complexity;

import com.tomsawyer.drawing.TSDGraph;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSENode;

public class TSNestingManager {

	/** Whether a node with a child graph, in the graph or in an expanded child graph, is collapsed. */
	public static boolean hasCollapsedNodes(TSDGraph graph) {
		return hasNodes(graph, false);
	}

	/** Whether a node with a child graph, in the graph or in an expanded child graph, is expanded. */
	public static boolean hasExpandedNodes(TSDGraph graph) {
		return hasNodes(graph, true);
	}

	private static boolean hasNodes(TSDGraph graph, boolean expanded) {
		for (Object o : graph.nodes()) {
			TSENode node = (TSENode) o;
			TSEGraph child = node.getChildGraph();
			if (child != null && (node.isExpanded() == expanded || node.isExpanded() && hasNodes(child, expanded)))
				return true;
		}
		return false;
	}
}
