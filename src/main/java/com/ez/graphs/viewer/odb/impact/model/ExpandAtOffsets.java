package com.ez.graphs.viewer.odb.impact.model;

import com.ez.internal.utils.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Follows the variable level links, into variables of the programs found at program level only, and only where
 * the impacted range reached so far (the "to" ranges of the previous link) meets the "from" ranges of the link.
 */
public class ExpandAtOffsets implements INodeExpander {

	private Set<List<Long>> prgs;

	public ExpandAtOffsets() {
	}

	/** @param programPaths node id lists of the program level paths; null = no restriction */
	public void setPrgs(Set<List<Long>> programPaths) {
		this.prgs = programPaths;
	}

	@Override
	public List<Pair<Long, Long>> expand(ImpactGraph ig, List<Pair<Long, Long>> path, int kind) {
		List<Pair<Long, Long>> ret = new ArrayList<>();
		Pair<Long, Long> last = path.get(path.size() - 1);
		// The first path element has no link id, so there is no previous range and every link
		// continues from it.
		Link prev = last.getSecond() == null ? null : ig.getLink(last.getSecond());
		for (Long l : ig.getNode(last.getFirst()).out(kind)) {
			Link link = ig.getLink(l);
			if (inPrograms(ig, ig.getNode(link.to())) && continues(prev, link)) {
				ret.add(new Pair<Long, Long>(link.to(), l));
			}
		}
		return ret;
	}

	private boolean inPrograms(ImpactGraph ig, Node n) {
		// This check applies only to variables. Without a program restriction, or for any other
		// node class, the step is allowed.
		if (prgs == null || !"Variable".equals(n.value().getVertexClass())) {
			return true;
		}
		List<Long> owner = n.out(ImpactGraph.OWNER_LINK);
		if (owner.isEmpty()) {
			return true;
		}
		// A variable's program is the target of its first owner link; a variable with no owner
		// link is allowed.
		long prg = ig.getLink(owner.get(0)).to();
		for (List<Long> ids : prgs) {
			if (ids.contains(prg)) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private static boolean continues(Link prev, Link link) {
		Map<String, String> before = prev == null ? null : (Map<String, String>) prev.info("impact");
		Map<String, String> now = (Map<String, String>) link.info("impact");
		// A DD card step always continues, whatever its ranges.
		if (before == null || now == null || link.info("DDCard") != null) {
			return true;
		}
		// Each impact value is "fromOffset,fromSize,toOffset,toSize". The previous link's "to"
		// range must overlap this link's "from" range, with both ranges half-open. For example,
		// [10,15) meets [14,18), but [15,19) does not.
		for (String b : before.values()) {
			String[] t = b.split(",");
			int from = Integer.parseInt(t[2].trim());
			int to = from + Integer.parseInt(t[3].trim());
			for (String n : now.values()) {
				String[] s = n.split(",");
				int sFrom = Integer.parseInt(s[0].trim());
				int sTo = sFrom + Integer.parseInt(s[1].trim());
				if (sFrom < to && from < sTo) {
					return true;
				}
			}
		}
		return false;
	}
}
