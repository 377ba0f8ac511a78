package com.ez.graphs.viewer.odb.impact.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * What an impact graph node stands for: a database vertex or a program. Context keys: programName, prg type id,
 * prog_vertex_id, stepVertexId, memOffset, impactedOffset, impactedSize, "node is not expanded in callgraph".
 */
public abstract class Value implements Serializable {

	private static final long serialVersionUID = 1L;

	/** type of the data sources (data sets, SQL fields, screens, DAL files) */
	public static final int DATA_SOURCE = 1;

	private final String id;
	private final String vertexClass;
	private final String vertexName;
	private final int type;
	/**
	 * The key for the node in the graph, kept apart from the vertex RID.
	 */
	private final String contextId;
	/**
	 * Context travels with the node when DiskGraph serializes it, so each value put here must be
	 * Serializable.
	 */
	private final HashMap<String, Object> context = new HashMap<>();

	/**
	 * Only subclasses build values.
	 */
	protected Value(String id, String vertexClass, String vertexName, int type, String contextId) {
		this.id = id;
		this.vertexClass = vertexClass;
		this.vertexName = vertexName;
		this.type = type;
		this.contextId = contextId;
	}

	/** @return the vertex RID */
	public String id() {
		return id;
	}

	public String getVertexClass() {
		return vertexClass;
	}

	public String getVertexName() {
		return vertexName;
	}

	public int type() {
		return type;
	}

	/** @return the key that identifies the node in the impact graph */
	public String getContextId() {
		return contextId;
	}

	public Object getContext(String key) {
		return context.get(key);
	}

	public void setContext(String key, Object value) {
		context.put(key, value);
	}

	@Override
	public String toString() {
		return vertexClass + " " + vertexName + " " + id;
	}
}
