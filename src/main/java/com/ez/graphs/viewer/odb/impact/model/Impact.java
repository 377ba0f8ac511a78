package com.ez.graphs.viewer.odb.impact.model;

import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.impls.orient.OrientExtendedGraph;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Computes the impact of resources in the graph database into an {@link ImpactGraph}: the variable level links
 * found by the {@link Expander}, the program level links between data sources, DD names and programs, and the drawn
 * links from each start node or expanded data source to the next data sources.
 */
public class Impact {

	public static final String NOT_EXPANDED = "node is not expanded in callgraph";

	private final OrientExtendedGraph graph;
	private final Writer out;
	private ImpactGraph ig;
	private final Map<String, Long> nodeIds = new HashMap<>();

	/**
	 * @param out trace of the nodes reached, may be null; not closed here
	 */
	public Impact(OrientExtendedGraph graph, Writer out) {
		this.graph = graph;
		this.out = out;
	}

	/**
	 * @param maxLvl number of data source hops expanded; <= 0 = unlimited
	 * @param resType dataset, sqlField (resources as TABLE:FIELD), sqlTable, dalFile, screen, cobolprogram, include
	 * @param program for include and variable ids: the program the variables belong to, may be null
	 * @param varIds sid of the start variables (of the cobolprogram resources), may be null
	 * @param resRids for screen and dalFile: name -> vertex RID of the start resources, may be null
	 * @param markCut mark the data sources left unexpanded by the limit
	 * @param location folder that receives metadata.properties, null in memory
	 * @param excludedRes resource type -> names not entered (see ExcludedResourcesFromImpactGraph)
	 * @param metadata the metadata of a stored model being recomputed, or null
	 * @return true when the computation was cancelled: the partial graph is kept and drawn
	 */
	public boolean doImpact(ImpactGraph ig, Expander expander, boolean forward, int maxLvl, String resType,
			List<String> resources, String program, List<Integer> varIds, Map<String, String> resRids, boolean markCut,
			File location, HashMap<String, List<?>> excludedRes, Properties metadata, IProgressMonitor monitor)
			throws IOException {
		// The work is split as 5 units for finding the starts and 85 for the expansion; the rest
		// is used up at the end.
		SubMonitor m = SubMonitor.convert(monitor, 100);
		this.ig = ig;
		Set<Long> starts = new LinkedHashSet<>();
		for (Value v : findStarts(expander, resType, resources, program, varIds, resRids)) {
			// node() merges values that have the same context id, so a start that is found twice
			// gives one node.
			long id = node(v).getId();
			ig.addStartNode(id);
			starts.add(id);
		}
		m.worked(5);
		Set<Long> done = new HashSet<>();
		boolean cancelled = expand(expander, starts, done, maxLvl, markCut, excludedRes, m.newChild(85));
		// Owner links must exist before addProgramLinks, because programOf reads them. The drawn
		// links need the done set from expand. A cancelled run still builds these links and
		// commits the partial graph.
		linkOwners(starts);
		addProgramLinks();
		addDrawnLinks(starts, done);
		try {
			ig.commit();
		} catch (Exception e) {
			throw new IOException("could not store the impact graph", e);
		}
		if (location != null) {
			writeMetadata(new File(location, "metadata.properties"), forward, maxLvl, resType, resources, program);
		}
		if (out != null) {
			for (Node n : ig.getNodes()) {
				out.write(n.value().getVertexClass() + "\t" + n.value().getVertexName() + "\t" + n.value().id() + "\n");
			}
			out.flush();
		}
		m.setWorkRemaining(0);
		return cancelled;
	}

	private List<Value> findStarts(Expander expander, String resType, List<String> resources, String program,
			List<Integer> varIds, Map<String, String> resRids) {
		List<Value> ret = new ArrayList<>();
		// For screens and DAL files, the RID map takes precedence and the names are ignored.
		// Without the map, those types are looked up by name below.
		if (("screen".equals(resType) || "dalFile".equals(resType)) && resRids != null) {
			for (Map.Entry<String, String> e : resRids.entrySet()) {
				Vertex v = graph.getVertex(e.getValue());
				if (v != null) {
					ret.add(expander.value(v, null));
				}
			}
			return ret;
		}
		if (resources == null || resType == null) {
			return ret;
		}
		for (String name : resources) {
			switch (resType) {
			case "dataset":
				addAll(ret, expander, query("select from DSName where name = ?", name));
				break;
			case "sqlField":
				// A name must hold a ':'. The table is the text before the first ':', and the
				// field is the text after it.
				int i = name.indexOf(':');
				addAll(ret, expander, query("select from SQLFieldProxy where tableName = ? and name = ?",
						name.substring(0, i), name.substring(i + 1)));
				break;
			case "sqlTable":
				addAll(ret, expander, query("select from SQLFieldProxy where tableName = ?", name));
				break;
			case "screen":
				addAll(ret, expander, query("select from BMSProxy where name = ?", name));
				break;
			case "dalFile":
				addAll(ret, expander, query("select from DALProxy where name = ?", name));
				break;
			case "cobolprogram":
				for (Vertex prg : query("select from Program where name = ?", name)) {
					// Without variable ids, the program itself is the start. With ids, only its
					// variables whose sid is listed are starts.
					if (varIds == null || varIds.isEmpty()) {
						ret.add(expander.programValue(prg));
					} else {
						for (Vertex var : prg.getVertices(Direction.OUT, "HasVar")) {
							if (varIds.contains(var.getProperty("sid"))) {
								ret.add(expander.value(var, null));
							}
						}
					}
				}
				break;
			case "include":
				for (Vertex var : query("select from Variable where includeName = ?", name)) {
					Value v = expander.value(var, null);
					if ((program == null || program.equals(v.getContext("programName")))
							&& (varIds == null || varIds.isEmpty() || varIds.contains(var.getProperty("sid")))) {
						ret.add(v);
					}
				}
				break;
			default:
				break;
			}
		}
		return ret;
	}

	private static void addAll(List<Value> ret, Expander expander, Iterable<Vertex> vertices) {
		for (Vertex v : vertices) {
			ret.add(expander.value(v, null));
		}
	}

	@SuppressWarnings("unchecked")
	private Iterable<Vertex> query(String sql, Object... params) {
		return (Iterable<Vertex>) graph.command(new OCommandSQL(sql)).execute(params);
	}

	/** Breadth first by data source hops: a step into a data source costs one hop. */
	private boolean expand(Expander expander, Set<Long> starts, Set<Long> done, int maxLvl, boolean markCut,
			HashMap<String, List<?>> excluded, SubMonitor m) {
		Deque<Long> queue = new ArrayDeque<>(starts);
		Map<Long, Integer> hops = new HashMap<>();
		for (Long s : starts) {
			hops.put(s, 0);
		}
		while (!queue.isEmpty()) {
			if (m.isCanceled()) {
				return true;
			}
			// The remaining work is reset to the queue length on each round, so the progress
			// follows the queue.
			m.setWorkRemaining(queue.size() + 1);
			long id = queue.pollFirst();
			m.worked(1);
			// A node can be queued again when a shorter hop count is found; its later copies are
			// skipped here.
			if (done.contains(id)) {
				continue;
			}
			Node n = ig.getNode(id);
			int hop = hops.get(id);
			// Starts are never cut. With maxLvl 1, a data source one hop away is reached and
			// linked but not expanded. A cut node stays out of done.
			if (!starts.contains(id) && n.value().type() == Value.DATA_SOURCE && maxLvl > 0 && hop >= maxLvl) {
				if (markCut) {
					n.value().setContext(NOT_EXPANDED, Boolean.TRUE);
				}
				continue;
			}
			done.add(id);
			for (Expander.Step s : expander.expand(n.value())) {
				if (isExcluded(s.value, excluded)) {
					continue;
				}
				Node t = node(s.value);
				// The link is recorded even when the target was already expanded.
				ig.addLink(id, t.getId(), s.kinds, s.info);
				boolean ds = t.value().type() == Value.DATA_SOURCE;
				int next = hop + (ds ? 1 : 0);
				Integer old = hops.get(t.getId());
				// A hop count is only ever lowered, and expanded nodes are not queued again.
				if (!done.contains(t.getId()) && (old == null || next < old)) {
					hops.put(t.getId(), next);
					// A data source costs one hop, so it goes to the back of the queue; any other
					// node keeps the hop and goes to the front. Nodes are therefore taken in
					// nondecreasing hop order.
					if (ds) {
						queue.addLast(t.getId());
					} else {
						queue.addFirst(t.getId());
					}
				}
			}
		}
		return false;
	}

	private static boolean isExcluded(Value v, HashMap<String, List<?>> excluded) {
		if (excluded == null) {
			return false;
		}
		String cls = v.getVertexClass();
		String name = v.getVertexName();
		switch (cls) {
		case "DSName":
			return listed(excluded, "dataset", name);
		case "SQLFieldProxy":
			// An SQL field is excluded either by "TABLE:FIELD" or by its whole table.
			return listed(excluded, "sqlField", v.getContext("tableName") + ":" + name)
					|| listed(excluded, "sqlTable", v.getContext("tableName"));
		case "BMSProxy":
			return listed(excluded, "screen", name);
		case "DALProxy":
			return listed(excluded, "dalFile", name);
		case "Variable":
			return listed(excluded, "cobolprogram", v.getContext("programName"))
					|| listed(excluded, "include", v.getContext("includeName"));
		case "Program":
			return listed(excluded, "cobolprogram", name);
		default:
			return false;
		}
	}

	private static boolean listed(HashMap<String, List<?>> excluded, String key, Object name) {
		List<?> names = excluded.get(key);
		if (names == null || name == null) {
			return false;
		}
		for (Object o : names) {
			// Entries are compared by their String.valueOf text, ignoring case.
			if (String.valueOf(o).equalsIgnoreCase(name.toString())) {
				return true;
			}
		}
		return false;
	}

	private Node node(Value v) {
		Long id = nodeIds.get(v.getContextId());
		if (id != null) {
			return ig.getNode(id);
		}
		Node n = ig.addNode(v);
		nodeIds.put(v.getContextId(), n.getId());
		// Data sources are also registered as special nodes; addDrawnLinks checks whether any
		// exist.
		if (v.type() == Value.DATA_SOURCE) {
			ig.addSpecialNode(Value.DATA_SOURCE, n.getId());
		}
		return n;
	}

	/** Links every variable to its program; from a start variable this is a program level link too. */
	private void linkOwners(Set<Long> starts) {
		// The loop runs over a copy because node() adds program nodes while it iterates.
		for (Node n : new ArrayList<>(ig.getNodes())) {
			Value v = n.value();
			String prgRid = (String) v.getContext("prog_vertex_id");
			if ("Variable".equals(v.getVertexClass()) && prgRid != null) {
				Node p = node(new ProgramValue(prgRid, (String) v.getContext("programName"),
						(Integer) v.getContext("prg type id")));
				int kinds = ImpactGraph.OWNER_LINK | (starts.contains(n.getId()) ? ImpactGraph.PRG_LINK : 0);
				ig.addLink(n.getId(), p.getId(), kinds, label("defined in"));
			}
		}
	}

	private Long programOf(Node n) {
		List<Long> owner = n.out(ImpactGraph.OWNER_LINK);
		return owner.isEmpty() ? null : ig.getLink(owner.get(0)).to();
	}

	/** Program level: data source or DD name -> program reading it -> DD name or data source written. */
	private void addProgramLinks() {
		// The loop runs over a copy because addLink grows the link set. Only links carrying
		// VAR_LINK are turned into program level links.
		for (Link l : new ArrayList<>(ig.getLinks())) {
			if ((l.kinds() & ImpactGraph.VAR_LINK) == 0) {
				continue;
			}
			Node from = ig.getNode(l.from());
			Node to = ig.getNode(l.to());
			Long pf = programOf(from);
			Long pt = programOf(to);
			boolean fromProgram = from.value() instanceof ProgramValue;
			if (pf == null && pt == null && !fromProgram) {
				ig.addLink(l.from(), l.to(), ImpactGraph.PRG_LINK, null);
			} else if (pf == null && pt != null && !fromProgram) {
				ig.addLink(l.from(), pt, ImpactGraph.PRG_LINK, label("read by"));
			} else if (pf != null && pt == null) {
				ig.addLink(pf, l.to(), ImpactGraph.PRG_LINK, label("writes"));
			} else if (pf != null && !pf.equals(pt)) {
				ig.addLink(pf, pt, ImpactGraph.PRG_LINK, label("passes to"));
			}
		}
	}

	/**
	 * Drawn links: from each start node and expanded data source to the data sources reached without passing
	 * another one; when the graph has no data source, to the last nodes reached.
	 */
	private void addDrawnLinks(Set<Long> starts, Set<Long> done) {
		// When no data source exists, the nodes with no outgoing VAR_LINK are used as targets
		// instead.
		boolean noDS = !ig.getSpecialNodes(Value.DATA_SOURCE).iterator().hasNext();
		Set<Long> entries = new LinkedHashSet<>(starts);
		for (Long id : done) {
			if (ig.getNode(id).value().type() == Value.DATA_SOURCE) {
				entries.add(id);
			}
		}
		for (Long e : entries) {
			Set<Long> seen = new HashSet<>();
			Deque<Long> todo = new ArrayDeque<>();
			todo.add(e);
			while (!todo.isEmpty()) {
				long id = todo.poll();
				for (Long lid : ig.getNode(id).out(ImpactGraph.VAR_LINK)) {
					long t = ig.getLink(lid).to();
					// The seen set belongs to each entry. A data source reached ends that branch,
					// so the walk never passes through one.
					if (!seen.add(t)) {
						continue;
					}
					Node tn = ig.getNode(t);
					if (tn.value().type() == Value.DATA_SOURCE) {
						ig.addLink(e, t, ImpactGraph.DRAWN_LINK, null);
					} else if (noDS && tn.out(ImpactGraph.VAR_LINK).isEmpty()) {
						ig.addLink(e, t, ImpactGraph.DRAWN_LINK, null);
					} else {
						todo.add(t);
					}
				}
			}
		}
	}

	private static Map<String, Object> label(String text) {
		Map<String, Object> m = new HashMap<>();
		m.put("link", text);
		return m;
	}

	private static void writeMetadata(File file, boolean forward, int maxLvl, String resType, List<String> resources,
			String program) throws IOException {
		Properties p = new Properties();
		p.setProperty("direction.forward", String.valueOf(forward));
		p.setProperty("max.level", String.valueOf(maxLvl));
		if (resType != null) {
			p.setProperty("resourceType", resType);
		}
		if (program != null) {
			p.setProperty("programName", program);
		}
		// The resources are stored as resources.nr and then resource.0 to resource.(nr-1).
		int nr = resources == null ? 0 : resources.size();
		p.setProperty("resources.nr", String.valueOf(nr));
		for (int i = 0; i < nr; i++) {
			p.setProperty("resource." + i, resources.get(i));
		}
		try (OutputStream os = new FileOutputStream(file)) {
			p.store(os, "impact model");
		}
	}
}
