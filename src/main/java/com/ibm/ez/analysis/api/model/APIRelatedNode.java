package com.ibm.ez.analysis.api.model;

/**
 * The properties of an API or service node of a graph.
 */
public class APIRelatedNode {

	private final ApiInterface node;

	public APIRelatedNode(ApiInterface node) {
		this.node = node;
	}

	@Override
	public String toString() {
		// E.g. "SERVICE: runPayroll".
		return node.getType() + ": " + node.getName();
	}
}
