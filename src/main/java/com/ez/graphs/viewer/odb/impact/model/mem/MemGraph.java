/*
 * Keeps the impact graph in insertion-ordered maps with sequential ids, so each addition is
 * readable at once and commit and close do nothing. addLink merges repeated calls for the same
 * from:to pair into one link. The start and special node sets keep first insertion order and
 * ignore duplicates.
 */
package com.ez.graphs.viewer.odb.impact.model.mem;

import com.ez.graphs.viewer.odb.impact.model.ImpactGraph;
import com.ez.graphs.viewer.odb.impact.model.Link;
import com.ez.graphs.viewer.odb.impact.model.Node;
import com.ez.graphs.viewer.odb.impact.model.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Impact graph held in memory. It stays readable after the impact job ends, as follow-up analyses share it.
 */
public class MemGraph implements ImpactGraph {

	/**
	 * Protected and not final so a subclass can replace whole maps, as when loading or clearing.
	 */
	protected LinkedHashMap<Long, Node> nodes = new LinkedHashMap<>();
	protected LinkedHashMap<Long, Link> links = new LinkedHashMap<>();
	protected LinkedHashSet<Long> starts = new LinkedHashSet<>();
	protected HashMap<Integer, LinkedHashSet<Long>> special = new HashMap<>();
	/** "from:to" -> link id */
	private final Map<String, Long> linkIndex = new HashMap<>();

	public MemGraph() {
	}

	@Override
	public Collection<Node> getStartNodes() {
		List<Node> ret = new ArrayList<>();
		for (Long id : starts) {
			ret.add(nodes.get(id));
		}
		return ret;
	}

	@Override
	public Node getNode(long id) {
		return nodes.get(id);
	}

	@Override
	public Link getLink(long id) {
		return links.get(id);
	}

	@Override
	public Iterable<Long> getSpecialNodes(int kind) {
		Set<Long> set = special.get(kind);
		// An unknown kind yields an empty list, never null.
		return set == null ? Collections.<Long>emptyList() : Collections.unmodifiableSet(set);
	}

	@Override
	public Collection<Node> getNodes() {
		return Collections.unmodifiableCollection(nodes.values());
	}

	@Override
	public Collection<Link> getLinks() {
		return Collections.unmodifiableCollection(links.values());
	}

	@Override
	public Node addNode(Value value) {
		// Ids start at 1 in insertion order, so the third node added gets id 3. MemGraph removes
		// no entries, so size plus one stays unique.
		Node n = new Node(nodes.size() + 1, value);
		nodes.put(n.getId(), n);
		return n;
	}

	@Override
	public Link addLink(long from, long to, int kinds, Map<String, Object> info) {
		// The key is the ordered pair, so a->b and b->a are separate links. Calling a->b with
		// VAR_LINK and then DRAWN_LINK returns one link with kinds 5.
		String key = from + ":" + to;
		Long id = linkIndex.get(key);
		Link l;
		if (id == null) {
			l = new Link(links.size() + 1, from, to, kinds);
			links.put(l.getId(), l);
			linkIndex.put(key, l.getId());
		} else {
			l = links.get(id);
			l.addKinds(kinds);
		}
		l.addInfo(info);
		// The from node must already exist, or this throws NullPointerException. Its outgoing
		// entry ORs in the kinds of this call.
		nodes.get(from).addOut(l.getId(), kinds);
		return l;
	}

	@Override
	public void addStartNode(long id) {
		starts.add(id);
	}

	@Override
	public void addSpecialNode(int kind, long id) {
		special.computeIfAbsent(kind, k -> new LinkedHashSet<>()).add(id);
	}

	@Override
	public void commit() throws Exception {
		// in memory: everything is visible at once
	}

	/** Does nothing: follow-up analyses may still read the shared graph; it is freed with its last user. */
	@Override
	public void close() throws Exception {
	}
}
