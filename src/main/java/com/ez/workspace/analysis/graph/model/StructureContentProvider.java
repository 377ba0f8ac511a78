package com.ez.workspace.analysis.graph.model;

import java.util.Map;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Tree content of the structure (inventory) view of a graph: fed with a map label -> graph members.
 */
public interface StructureContentProvider extends ITreeContentProvider {

	/**
	 * Shared empty result for tree callbacks.
	 */
	Object[] EMPTY_ARRAY = new Object[0];

	/**
	 * Keys are labels, values graph members.
	 */
	void setInputTree(Map inputTree);
}
