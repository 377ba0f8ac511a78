// Stand-in for the graph-drawing library: the drawing level of an edge.
package com.tomsawyer.drawing;

import com.tomsawyer.graph.TSEdge;
import com.tomsawyer.graph.TSNode;

public class TSDEdge extends TSEdge {

	protected TSDEdge(TSDGraph ownerGraph, TSNode sourceNode, TSNode targetNode) {
		super(ownerGraph, sourceNode, targetNode);
	}
}
