package com.ez.graphs.viewer.odb.analysis.inputs;

import com.ez.internal.id.EZSegment;
import com.ez.internal.utils.Pair;


/**
 * A pair of impact graph nodes (first, last) whose program level paths are asked for.
 */
public class EZSourceImpactPathIdSg extends EZSegment {

	private final String igHashCode;
	private final Pair<Long, Long> nodeIds;

	/**
	 * Either node id may be null; the pair keeps them in (first, last) order.
	 */
	public EZSourceImpactPathIdSg(String igHashCode, Long firstNodeId, Long lastNodeId) {
		this.igHashCode = igHashCode;
		this.nodeIds = new Pair<Long, Long>(firstNodeId, lastNodeId);
	}

	public Pair<Long, Long> getNodeIds() {
		return nodeIds;
	}

	@Override
	protected Object[] values() {
		// igHashCode has no getter, so it reaches the segment only through these values.
		return new Object[] { igHashCode, nodeIds };
	}
}
