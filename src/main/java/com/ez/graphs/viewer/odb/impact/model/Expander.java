/*
 * Computes one impact step from a graph database vertex, turning the vertices reached into Step
 * records that hold the reached Value, the link kinds and the link info. expand handles each case
 * differently: a program yields those of its variables that have data flow in the impact
 * direction; a data set yields the DD names of the cards mapped to it; any other vertex yields its
 * DataFlow targets, gathered from the vertex and from the variables overlapping its memory. A DD
 * name that is written also yields the data sets of its cards. value and programValue build the
 * values of vertices. The direction chosen in the constructor fixes which edge end every call
 * follows.
 */
package com.ez.graphs.viewer.odb.impact.model;

import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.impls.orient.OrientExtendedGraph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One step of the impact in the graph database, in the impact direction: along DataFlow edges (from a variable
 * also from the variables sharing its memory: parents, children, redefinitions), from a data set to the DD names
 * of the programs reading it (through its DD cards) and from a written DD name to its data set.
 */
public class Expander {

	/** vertex classes of the data sources */
	public static final Set<String> DATA_SOURCES = new HashSet<>(
			Arrays.asList("DSName", "SQLFieldProxy", "BMSProxy", "DALProxy"));

	/** A step: the value reached, the kinds and the info of the link to it. */
	public static final class Step {
		public final Value value;
		/**
		 * A bit mask of ImpactGraph link kinds.
		 */
		public final int kinds;
		/**
		 * Always holds the label under "link". DD card steps add "DDCard", and data flow steps add
		 * "nodeORID" (edge ids) and "impact" (edge id to a range string).
		 */
		public final HashMap<String, Object> info = new HashMap<>();

		Step(Value value, int kinds, String label) {
			this.value = value;
			this.kinds = kinds;
			info.put("link", label);
		}
	}

	private final OrientExtendedGraph graph;
	private final Direction dir;
	private final Direction back;

	public Expander(OrientExtendedGraph graph, boolean forward) {
		this.graph = graph;
		// dir is the edge direction followed from the current vertex, and back is the end where
		// such an edge lands. Going backward swaps both.
		this.dir = forward ? Direction.OUT : Direction.IN;
		this.back = forward ? Direction.IN : Direction.OUT;
	}

	/** @return the steps from the value's vertex */
	public List<Step> expand(Value v) {
		List<Step> ret = new ArrayList<>();
		Vertex vx = graph.getVertex(v.id());
		// A vertex missing from the graph yields no steps.
		if (vx == null) {
			return ret;
		}
		String cls = v.getVertexClass();
		if (v instanceof ProgramValue) {
			for (Vertex var : vx.getVertices(Direction.OUT, "HasVar")) {
				// Only variables with at least one DataFlow edge in the impact direction become
				// steps.
				if (var.getEdges(dir, "DataFlow").iterator().hasNext()) {
					ret.add(new Step(value(var, null), ImpactGraph.VAR_LINK, "defines"));
				}
			}
		} else if ("DSName".equals(cls)) {
			// Data set to DD card, then card to DD name. The DD name value carries the step owning
			// the card, so each DD name and step pair becomes its own node.
			for (Vertex card : vx.getVertices(Direction.IN, "MappedTo")) {
				for (Vertex ddn : card.getVertices(Direction.IN, "ProxyFor")) {
					if (ddn.getEdges(dir, "DataFlow").iterator().hasNext()) {
						ret.add(ddCardStep(value(ddn, stepOf(card)), card));
					}
				}
			}
		} else {
			ret.addAll(dataFlowSteps(vx));
			// DataFlow arriving at the DD name, seen from the impact direction, means it is
			// written, so the impact continues to the data sets of its cards.
			if ("DDNameProxy".equals(cls) && vx.getEdges(back, "DataFlow").iterator().hasNext()) {
				Object step = v.getContext("stepVertexId");
				for (Vertex card : vx.getVertices(Direction.OUT, "ProxyFor")) {
					Vertex s = stepOf(card);
					// With no step in the value's context, every card qualifies; otherwise only
					// cards of that step do.
					if (step == null || (s != null && step.equals(s.getId().toString()))) {
						for (Vertex ds : card.getVertices(Direction.OUT, "MappedTo")) {
							ret.add(ddCardStep(value(ds, null), card));
						}
					}
				}
			}
		}
		return ret;
	}

	private static Step ddCardStep(Value target, Vertex card) {
		Step s = new Step(target, ImpactGraph.VAR_LINK | ImpactGraph.PRG_LINK, "DD " + card.getProperty("name"));
		s.info.put("DDCard", card.getId().toString());
		return s;
	}

	@SuppressWarnings("unchecked")
	private List<Step> dataFlowSteps(Vertex vx) {
		// Keyed by the target's context id, so edges from several family members reaching one
		// target merge into a single Step, kept in first-seen order.
		Map<String, Step> byTarget = new LinkedHashMap<>();
		for (Vertex m : family(vx)) {
			for (Edge e : m.getEdges(dir, "DataFlow")) {
				Vertex t = e.getVertex(back);
				List<Vertex> steps = new ArrayList<>();
				// A DD name target is split into one value per step that owns one of its cards;
				// without cards, one stepless value is used.
				if ("DDNameProxy".equals(t.getProperty("@class"))) {
					for (Vertex card : t.getVertices(Direction.OUT, "ProxyFor")) {
						steps.add(stepOf(card));
					}
				}
				if (steps.isEmpty()) {
					steps.add(null);
				}
				String rid = e.getId().toString();
				// For a variable target, this range is recorded as impactedOffset and impactedSize
				// only when its Step is first created.
				int[] to = range(t, m);
				for (Vertex step : steps) {
					Value tv = value(t, step);
					Step s = byTarget.get(tv.getContextId());
					if (s == null) {
						if ("Variable".equals(tv.getVertexClass())) {
							tv.setContext("impactedOffset", to[0]);
							tv.setContext("impactedSize", to[1]);
						}
						s = new Step(tv, ImpactGraph.VAR_LINK, "DataFlow");
						s.info.put("nodeORID", new HashSet<String>());
						s.info.put("impact", new HashMap<String, String>());
						byTarget.put(tv.getContextId(), s);
					}
					// Each edge adds "fromOff,fromSize,toOff,toSize". For example, source bytes 10
					// size 4 flowing into a target at offset 0 size 8 give "10,4,0,8".
					int[] from = range(m, t);
					((Set<String>) s.info.get("nodeORID")).add(rid);
					((Map<String, String>) s.info.get("impact")).put(rid, from[0] + "," + from[1] + "," + to[0] + "," + to[1]);
				}
			}
		}
		return new ArrayList<>(byTarget.values());
	}

	/** @return the vertex and, for a variable, the variables sharing memory with it in its record */
	private Set<Vertex> family(Vertex v) {
		// The vertex itself comes first. A non-variable, or a variable without offset or size,
		// returns only itself.
		Set<Vertex> ret = new LinkedHashSet<>();
		ret.add(v);
		Integer off = v.getProperty("offset");
		Integer size = v.getProperty("size");
		if (!"Variable".equals(v.getProperty("@class")) || off == null || size == null) {
			return ret;
		}
		Vertex root = v;
		Set<Object> seen = new HashSet<>();
		// Climbs the first ChildOf parent up to the top record. The seen set ends the climb on a
		// cycle.
		while (seen.add(root.getId())) {
			java.util.Iterator<Vertex> it = root.getVertices(Direction.OUT, "ChildOf").iterator();
			if (!it.hasNext()) {
				break;
			}
			root = it.next();
		}
		Deque<Vertex> todo = new ArrayDeque<>();
		todo.add(root);
		// Then walks the record breadth first through children and redefinitions in both
		// directions, using seen to avoid revisits.
		seen.clear();
		while (!todo.isEmpty()) {
			Vertex x = todo.poll();
			if (!seen.add(x.getId())) {
				continue;
			}
			Integer xo = x.getProperty("offset");
			Integer xs = x.getProperty("size");
			// A half-open overlap test. With offset 10 and size 4 (bytes 10 to 13), a member at
			// offset 12 with size 6 overlaps, but one at offset 14 does not.
			if (xo != null && xs != null && xo < off + size && off < xo + xs) {
				ret.add(x);
			}
			for (Vertex y : x.getVertices(Direction.IN, "ChildOf")) {
				todo.add(y);
			}
			for (Vertex y : x.getVertices(Direction.BOTH, "Redefines")) {
				todo.add(y);
			}
		}
		return ret;
	}

	/** @return offset and length of the data in x (a variable: its own; else those of the other end) */
	private static int[] range(Vertex x, Vertex other) {
		// A variable gives its own offset (default 0) and size (default 1). Any other vertex gives
		// offset 0 and the other end's size when that end is a variable, else size 1.
		if ("Variable".equals(x.getProperty("@class"))) {
			return new int[] { intProp(x, "offset", 0), intProp(x, "size", 1) };
		}
		return new int[] { 0, "Variable".equals(other.getProperty("@class")) ? intProp(other, "size", 1) : 1 };
	}

	private static int intProp(Vertex v, String key, int def) {
		Object o = v.getProperty(key);
		return o instanceof Number ? ((Number) o).intValue() : def;
	}

	private static Vertex stepOf(Vertex card) {
		java.util.Iterator<Vertex> it = card.getVertices(Direction.IN, "HasDD").iterator();
		// The first HasDD owner of the card, or null when there is none.
		return it.hasNext() ? it.next() : null;
	}

	/**
	 * @param step the JCL step of a DD name, or null
	 * @return the value of a vertex; one node per DD name and step
	 */
	public Value value(Vertex v, Vertex step) {
		String cls = v.getProperty("@class");
		String rid = v.getId().toString();
		// The context id is the RID, or "RID@stepId" for a DD name in a step, and it decides node
		// identity.
		String ctx = step == null ? rid : rid + "@" + step.getId();
		VertexValue val = new VertexValue(rid, cls, (String) v.getProperty("name"),
				DATA_SOURCES.contains(cls) ? Value.DATA_SOURCE : 0, ctx);
		if (step != null) {
			val.setContext("stepVertexId", step.getId().toString());
		}
		if ("SQLFieldProxy".equals(cls)) {
			val.setContext("tableName", v.getProperty("tableName"));
		}
		if ("Variable".equals(cls)) {
			val.setContext("memOffset", v.getProperty("offset"));
			val.setContext("includeName", v.getProperty("includeName"));
			// Only the first HasVar owner is taken as the program. A non-numeric type becomes 1.
			java.util.Iterator<Vertex> it = v.getVertices(Direction.IN, "HasVar").iterator();
			if (it.hasNext()) {
				Vertex prg = it.next();
				val.setContext("programName", prg.getProperty("name"));
				val.setContext("prog_vertex_id", prg.getId().toString());
				Object type = prg.getProperty("type");
				val.setContext("prg type id", type instanceof Number ? ((Number) type).intValue() : 1);
			}
		}
		return val;
	}

	public ProgramValue programValue(Vertex prg) {
		Object type = prg.getProperty("type");
		// A non-numeric type gives null, unlike value, which uses 1.
		return new ProgramValue(prg.getId().toString(), (String) prg.getProperty("name"),
				type instanceof Number ? ((Number) type).intValue() : null);
	}
}
