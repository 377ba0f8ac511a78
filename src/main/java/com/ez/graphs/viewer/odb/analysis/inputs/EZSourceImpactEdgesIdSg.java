package com.ez.graphs.viewer.odb.analysis.inputs;

import com.ez.internal.id.EZSegment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One variable level path: its links in path order, each with the RIDs it keeps.
 */
public class EZSourceImpactEdgesIdSg extends EZSegment {

	private final LinkedHashMap<Long, Set<String>> edges;

	public EZSourceImpactEdgesIdSg(Map<Long, Set<String>> edges) {
		// The copy keeps the iteration order of the given map, so pass a LinkedHashMap to keep
		// path order; the value sets are shared, not copied.
		this.edges = new LinkedHashMap<>(edges);
	}

	/** @return a LinkedHashMap in path order */
	public Map<Long, Set<String>> getEdgeIds() {
		return edges;
	}

	@Override
	protected Object[] values() {
		return new Object[] { edges };
	}
}
