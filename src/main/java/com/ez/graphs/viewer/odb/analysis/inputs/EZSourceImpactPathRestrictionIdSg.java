package com.ez.graphs.viewer.odb.analysis.inputs;

import com.ez.internal.id.EZSegment;
import com.ez.internal.utils.Triplet;

import java.util.List;
import java.util.Set;

/**
 * A pair of impact graph nodes (first, last) with the node ids of the program level paths between them (may be
 * null), whose variable level paths are asked for.
 */
public class EZSourceImpactPathRestrictionIdSg extends EZSegment {

	private final String igHashCode;
	private final Triplet<Long, Long, Set<List<Long>>> nodeIds;

	/**
	 * Kept as given; the third part, the program level paths, may be null.
	 */
	public EZSourceImpactPathRestrictionIdSg(String igHashCode, Triplet<Long, Long, Set<List<Long>>> nodeIds) {
		this.igHashCode = igHashCode;
		this.nodeIds = nodeIds;
	}

	public Triplet<Long, Long, Set<List<Long>>> getNodeIds() {
		return nodeIds;
	}

	@Override
	protected Object[] values() {
		// The triplet is spread into its three parts, so nodeIds itself must not be null or this
		// throws NullPointerException.
		return new Object[] { igHashCode, nodeIds.getFirst(), nodeIds.getSecond(), nodeIds.getThird() };
	}
}
