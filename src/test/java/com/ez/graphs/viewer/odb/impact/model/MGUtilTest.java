/*
 * Builds a three-node impact graph A to B to C with a back link from B to A, where A and C are
 * data sources. It runs MGUtil.allPathsDepthFirst from A with a stop test that halts at data
 * sources, collecting each reported path and its entry pair. It checks that the cycle is reported
 * once and that the walk goes past its start node even though A is itself a data source.
 */
package com.ez.graphs.viewer.odb.impact.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ez.graphs.viewer.odb.impact.model.mem.MemGraph;
import com.ez.internal.utils.Pair;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

class MGUtilTest {

	@Test
	void cycleIsReportedOnceAndPathsStopAtDataSources() {
		ImpactGraph ig = new MemGraph();
		long a = ig.addNode(new VertexValue("#1:1", "DSName", "A", Value.DATA_SOURCE, "#1:1")).getId();
		long b = ig.addNode(new VertexValue("#2:1", "Variable", "B", 0, "#2:1")).getId();
		long c = ig.addNode(new VertexValue("#1:2", "DSName", "C", Value.DATA_SOURCE, "#1:2")).getId();
		ig.addLink(a, b, ImpactGraph.VAR_LINK, null);
		ig.addLink(b, c, ImpactGraph.VAR_LINK, null);
		// Its id is kept so the test can expect it in the entry reported for the cycle path.
		long back = ig.addLink(b, a, ImpactGraph.VAR_LINK, null).getId();
		IStopTest stop = new IStopTest() {
			@Override
			public boolean shouldStop(Node node) {
				return node.value().type() == Value.DATA_SOURCE;
			}

			@Override
			public boolean handlePathOnNoExpand() {
				return false;
			}
		};
		List<List<Long>> paths = new ArrayList<>();
		List<Pair<Long, Long>> entries = new ArrayList<>();
		PathHandler ph = new PathHandler() {
			@Override
			public void handlePath(List<Pair<Long, Long>> nodes, Pair<Long, Long> entry) {
				List<Long> ids = new ArrayList<>();
				// Only the first element of each pair is recorded, and the assertions compare it
				// with node ids.
				nodes.forEach(p -> ids.add(p.getFirst()));
				paths.add(ids);
				entries.add(entry);
				// Clearing here would break the second expected path [a, b] if the walk passed its
				// working list rather than a copy.
				nodes.clear(); // a handler may change its copy
			}

			@Override
			public void addPathInfo(Object info) {
			}
		};
		MGUtil.allPathsDepthFirst(List.of(a), ig, true, ph, null, ImpactGraph.VAR_LINK, stop, null, null, null, false,
				new NullProgressMonitor());

		// The path through C, whose link from B was added first, is expected before the path cut
		// off by the cycle back to A.
		assertEquals(List.of(List.of(a, b, c), List.of(a, b)), paths);
		// A path that ends at a stopping node has no entry.
		assertNull(entries.get(0));
		// The cycle path's entry pairs the node reached again, A, with the id of the link that
		// closed the cycle.
		assertEquals(new Pair<Long, Long>(a, back), entries.get(1));
	}
}
