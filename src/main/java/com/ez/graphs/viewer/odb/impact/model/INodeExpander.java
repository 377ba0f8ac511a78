package com.ez.graphs.viewer.odb.impact.model;

import com.ez.internal.utils.Pair;

import java.util.List;

/**
 * Chooses the steps to try from the last node of a path.
 */
public interface INodeExpander {

	/**
	 * @param path the current path (node id, link id)
	 * @param kind the link kinds to follow
	 * @return the steps as (next node id, link id)
	 */
	List<Pair<Long, Long>> expand(ImpactGraph ig, List<Pair<Long, Long>> path, int kind);
}
