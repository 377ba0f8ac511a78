// Stand-in for the graph-drawing library: a node and its incident edges.
package com.tomsawyer.graph;

import java.util.ArrayList;
import java.util.List;

import com.tomsawyer.drawing.TSDGraph;

public class TSNode extends TSGraphMember {

	final List<TSEdge> inList = new ArrayList<>();
	final List<TSEdge> outList = new ArrayList<>();

	protected TSNode(TSDGraph ownerGraph) {
		super(ownerGraph);
	}

	/** The display text: the name as a string. */
	public String getText() {
		return getName() == null ? "" : getName().toString();
	}

	/** Edges ending here, those from other graphs included. */
	public List inEdges() {
		return new ArrayList<>(inList);
	}

	/** Edges starting here, those to other graphs included. */
	public List outEdges() {
		return new ArrayList<>(outList);
	}

	public List buildOutEdges() {
		return outEdges();
	}

	public TSEdge inEdge() {
		return inList.isEmpty() ? null : inList.get(0);
	}

	public TSEdge outEdge() {
		return outList.isEmpty() ? null : outList.get(0);
	}

	/** Incident edges whose other end lies in another graph. */
	public List buildIncidentIntergraphEdgeList(boolean in, boolean out, boolean a, boolean b, boolean c) {
		List<TSEdge> result = new ArrayList<>();
		for (TSEdge edge : inList)
			if (edge.getOwnerGraph() == null)
				result.add(edge);
		for (TSEdge edge : outList)
			if (edge.getOwnerGraph() == null)
				result.add(edge);
		return result;
	}

	@Override
	public Object getTypeObjectKey() {
		return "node";
	}
}
