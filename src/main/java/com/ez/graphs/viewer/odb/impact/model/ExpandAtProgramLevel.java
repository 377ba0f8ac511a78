package com.ez.graphs.viewer.odb.impact.model;

import com.ez.internal.utils.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the program level links: data sets, DD names, SQL fields and programs, no variables.
 */
public class ExpandAtProgramLevel implements INodeExpander {

	public ExpandAtProgramLevel() {
	}

	@Override
	public List<Pair<Long, Long>> expand(ImpactGraph ig, List<Pair<Long, Long>> path, int kind) {
		List<Pair<Long, Long>> ret = new ArrayList<>();
		Node n = ig.getNode(path.get(path.size() - 1).getFirst());
		for (Long l : n.out(kind)) {
			Link link = ig.getLink(l);
			// Every link except one into a variable is followed, including links into programs.
			if (!"Variable".equals(ig.getNode(link.to()).value().getVertexClass())) {
				ret.add(new Pair<Long, Long>(link.to(), l));
			}
		}
		return ret;
	}
}
