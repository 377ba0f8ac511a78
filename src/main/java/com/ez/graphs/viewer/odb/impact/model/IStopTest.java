package com.ez.graphs.viewer.odb.impact.model;

/**
 * Decides where the paths of {@link MGUtil#allPathsDepthFirst} end.
 */
public interface IStopTest {

	/** @return true to end the path at this (reached) node */
	boolean shouldStop(Node node);

	/** @return true to report a path that ends because its last node has nothing to expand */
	boolean handlePathOnNoExpand();
}
