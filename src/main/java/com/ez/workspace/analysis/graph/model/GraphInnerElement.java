package com.ez.workspace.analysis.graph.model;

import java.util.ArrayList;
import java.util.List;

import com.tomsawyer.graph.TSGraphMember;

/**
 * Item of the structure view: a category (no member) or a graph node or edge, with its children.
 */
public class GraphInnerElement {

	protected String name;
	/**
	 * Null for a category item.
	 */
	protected TSGraphMember node;
	private final List<GraphInnerElement> elems = new ArrayList<GraphInnerElement>();

	public GraphInnerElement(String name, TSGraphMember node) {
		this.name = name;
		this.node = node;
	}

	public TSGraphMember getNode() {
		return node;
	}

	/**
	 * The live list: children are added through it.
	 */
	public List<GraphInnerElement> getElems() {
		return elems;
	}

	@Override
	public String toString() {
		// The label the tree viewer shows.
		return name;
	}
}
