package com.ez.graphs.viewer.odb.impact.model;

/**
 * Restricts the nodes a path may step into.
 */
public interface IExpandConstraint {

	/** @return false to not step into nextNode */
	boolean allowExpand(long nextNode);
}
