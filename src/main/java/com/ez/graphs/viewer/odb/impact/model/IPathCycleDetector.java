package com.ez.graphs.viewer.odb.impact.model;

import com.ez.internal.utils.Pair;

import java.util.List;

/**
 * Tells whether a step closes a cycle.
 */
public interface IPathCycleDetector {

	/**
	 * @return (id of the path node entered again, linkId) when the step to nextNode over linkId closes a cycle,
	 *         else null
	 */
	Pair<Long, Long> detectCycle(ImpactGraph ig, List<Pair<Long, Long>> path, long nextNode, Long linkId);
}
