package com.ez.graphs.viewer.odb.impact.model;

import com.ez.internal.utils.Pair;

import java.util.List;

/**
 * Program level cycles: the next node is on the path already, or stands for a program or data set already on it.
 */
public class PrgDetector implements IPathCycleDetector {

	private final ImpactGraph ig;

	public PrgDetector(ImpactGraph ig) {
		this.ig = ig;
	}

	@Override
	public Pair<Long, Long> detectCycle(ImpactGraph graph, List<Pair<Long, Long>> path, long nextNode, Long linkId) {
		Value next = ig.getNode(nextNode).value();
		// The scan starts at the path start, so the earliest matching node is returned as the
		// cycle entry.
		for (Pair<Long, Long> p : path) {
			long id = p.getFirst();
			if (id == nextNode) {
				return new Pair<Long, Long>(id, linkId);
			}
			Value v = ig.getNode(id).value();
			// Programs match by vertex RID, data sets by name: two DSName nodes with one name
			// count as the same; a null name never matches.
			boolean sameProgram = next instanceof ProgramValue && v instanceof ProgramValue && next.id().equals(v.id());
			boolean sameDataset = "DSName".equals(next.getVertexClass()) && "DSName".equals(v.getVertexClass())
					&& next.getVertexName() != null && next.getVertexName().equals(v.getVertexName());
			if (sameProgram || sameDataset) {
				return new Pair<Long, Long>(id, linkId);
			}
		}
		return null;
	}
}
