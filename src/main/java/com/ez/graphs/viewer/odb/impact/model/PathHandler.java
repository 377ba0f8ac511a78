package com.ez.graphs.viewer.odb.impact.model;

import com.ez.internal.utils.Pair;

import java.util.List;

/**
 * Receives the paths found by {@link MGUtil#allPathsDepthFirst}.
 */
public interface PathHandler {

	/**
	 * @param nodes a copy of the path: (node id, id of the link that reached it), the first link id is null
	 * @param entryCycleNode when the path closes a cycle: (id of the node entered again, id of the link that enters
	 *            it); otherwise null
	 */
	void handlePath(List<Pair<Long, Long>> nodes, Pair<Long, Long> entryCycleNode);

	/**
	 * Info about the paths as a whole; its type is not fixed here.
	 */
	void addPathInfo(Object info);
}
