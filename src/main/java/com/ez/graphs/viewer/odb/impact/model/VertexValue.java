/*
 * Node value for a database vertex: the id is the vertex RID, and asVertex uses it to fetch the
 * vertex from an open graph.
 */
package com.ez.graphs.viewer.odb.impact.model;

import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.impls.orient.OrientBaseGraph;

/**
 * A node standing for a database vertex.
 */
public class VertexValue extends Value {

	private static final long serialVersionUID = 1L;

	public VertexValue(String rid, String vertexClass, String name, int type, String contextId) {
		super(rid, vertexClass, name, type, contextId);
	}

	/**
	 * Looks the vertex up by RID on each call.
	 */
	public Vertex asVertex(OrientBaseGraph dbg) {
		return dbg.getVertex(id());
	}
}
