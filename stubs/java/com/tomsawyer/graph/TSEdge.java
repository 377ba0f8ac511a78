// Stand-in for the graph-drawing library: a directed edge between two nodes.
package com.tomsawyer.graph;

import com.tomsawyer.drawing.TSDGraph;

public class TSEdge extends TSGraphMember {

	private final TSNode sourceNode;
	private final TSNode targetNode;

	protected TSEdge(TSDGraph ownerGraph, TSNode sourceNode, TSNode targetNode) {
		super(ownerGraph);
		this.sourceNode = sourceNode;
		this.targetNode = targetNode;
		sourceNode.outList.add(this);
		targetNode.inList.add(this);
	}

	public TSNode getSourceNode() {
		return sourceNode;
	}

	public TSNode getTargetNode() {
		return targetNode;
	}

	/** The end that is not the given node, or null when the node is not an end. */
	public TSNode getOtherNode(TSNode node) {
		if (node == sourceNode)
			return targetNode;
		return node == targetNode ? sourceNode : null;
	}

	@Override
	public Object getTypeObjectKey() {
		return "edge";
	}
}
