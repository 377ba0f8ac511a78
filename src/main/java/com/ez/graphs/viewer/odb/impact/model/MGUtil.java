package com.ez.graphs.viewer.odb.impact.model;

import com.ez.internal.utils.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Path enumeration over the impact graph.
 */
public final class MGUtil {

	private MGUtil() {
	}

	/**
	 * Enumerates depth first all paths from each start node. A path ends at a node the stop test stops on (the
	 * start node is tested only when testStart is set), at a node with nothing to expand (reported only when
	 * {@link IStopTest#handlePathOnNoExpand()}), at maxDepth links, or where the next step closes a cycle (reported
	 * with the cycle entry, not followed).
	 *
	 * @param copyPaths true to hand the handler a copy of each path (it may change it)
	 * @param constraint may be null
	 * @param kind the link kinds to follow
	 * @param expander may be null: then all links of the kinds are followed
	 * @param cycleDetector may be null: then a node already on the path closes a cycle
	 * @param maxDepth may be null (unlimited)
	 * @return false when cancelled
	 */
	public static boolean allPathsDepthFirst(List<Long> startNodes, ImpactGraph ig, boolean copyPaths,
			PathHandler handler, IExpandConstraint constraint, int kind, IStopTest stopTest, INodeExpander expander,
			IPathCycleDetector cycleDetector, Integer maxDepth, boolean testStart, IProgressMonitor monitor) {
		// One walker serves all starts; its onPath set is reset for each start.
		Walker w = new Walker(ig, copyPaths, handler, constraint, kind, stopTest, expander, cycleDetector, maxDepth,
				monitor);
		for (Long start : startNodes) {
			List<Pair<Long, Long>> path = new ArrayList<>();
			// The first pair carries a null link id, since no link reached the start.
			path.add(new Pair<Long, Long>(start, null));
			// onPath holds the node ids of the current path, for the plain cycle check.
			w.onPath.clear();
			w.onPath.add(start);
			// A stopped start is reported as a one node path and is not expanded.
			if (testStart && stopTest != null && stopTest.shouldStop(ig.getNode(start))) {
				w.report(path, null);
			} else if (!w.walk(path)) {
				// A cancel also skips the remaining start nodes.
				return false;
			}
		}
		return true;
	}

	private static final class Walker {
		final ImpactGraph ig;
		final boolean copyPaths;
		final PathHandler handler;
		final IExpandConstraint constraint;
		final int kind;
		final IStopTest stopTest;
		final INodeExpander expander;
		final IPathCycleDetector cycleDetector;
		final Integer maxDepth;
		final IProgressMonitor monitor;
		final Set<Long> onPath = new HashSet<>();

		Walker(ImpactGraph ig, boolean copyPaths, PathHandler handler, IExpandConstraint constraint, int kind,
				IStopTest stopTest, INodeExpander expander, IPathCycleDetector cycleDetector, Integer maxDepth,
				IProgressMonitor monitor) {
			this.ig = ig;
			this.copyPaths = copyPaths;
			this.handler = handler;
			this.constraint = constraint;
			this.kind = kind;
			this.stopTest = stopTest;
			this.expander = expander;
			this.cycleDetector = cycleDetector;
			this.maxDepth = maxDepth;
			this.monitor = monitor;
		}

		void report(List<Pair<Long, Long>> path, Pair<Long, Long> entry) {
			// Without copyPaths the handler gets the live list, which changes as the walk goes on,
			// so it must not keep it.
			handler.handlePath(copyPaths ? new ArrayList<>(path) : path, entry);
		}

		boolean walk(List<Pair<Long, Long>> path) {
			if (monitor != null && monitor.isCanceled()) {
				return false;
			}
			// The path never is empty: it holds at least the start.
			long last = path.get(path.size() - 1).getFirst();
			List<Pair<Long, Long>> steps;
			if (expander != null) {
				steps = expander.expand(ig, path, kind);
			} else {
				steps = new ArrayList<>();
				// Without an expander, every out link having one of the kind bits is followed, in
				// the order the links were added.
				for (Long l : ig.getNode(last).out(kind)) {
					steps.add(new Pair<Long, Long>(ig.getLink(l).to(), l));
				}
			}
			boolean expanded = false;
			for (Pair<Long, Long> step : steps) {
				long next = step.getFirst();
				// A refused step counts neither as an expansion nor as a cycle.
				if (constraint != null && !constraint.allowExpand(next)) {
					continue;
				}
				// This is set before the cycle test, so a node whose steps all close cycles is not
				// reported again as a dead end.
				expanded = true;
				Pair<Long, Long> entry = cycleDetector == null ? null
						: cycleDetector.detectCycle(ig, path, next, step.getSecond());
				// The detector's answer wins; the onPath test applies only when it found nothing.
				if (entry == null && onPath.contains(next)) {
					entry = new Pair<Long, Long>(next, step.getSecond());
				}
				if (entry != null) {
					report(path, entry);
					continue;
				}
				path.add(new Pair<Long, Long>(next, step.getSecond()));
				onPath.add(next);
				boolean ok = true;
				// path.size() counts nodes: with maxDepth 2, start->a->b (3 nodes, 2 links) is
				// reported and not followed further.
				if ((stopTest != null && stopTest.shouldStop(ig.getNode(next)))
						|| (maxDepth != null && path.size() > maxDepth)) {
					report(path, null);
				} else {
					ok = walk(path);
				}
				// The step is undone before ok is checked, so path and onPath stay in step even on
				// cancel.
				path.remove(path.size() - 1);
				onPath.remove(next);
				if (!ok) {
					return false;
				}
			}
			// With no stop test, dead ends are never reported.
			if (!expanded && stopTest != null && stopTest.handlePathOnNoExpand()) {
				report(path, null);
			}
			return true;
		}
	}
}
