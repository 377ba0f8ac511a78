package com.ez.graphs.viewer.odb.impact.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the impact graph: its value and the kinds of its outgoing links. Equal by id.
 */
public class Node implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long id;
	private final Value value;
	/** outgoing link id -> kinds */
	private final Map<Long, Integer> outLinks = new LinkedHashMap<>();

	public Node(long id, Value value) {
		this.id = id;
		this.value = value;
	}

	public long getId() {
		return id;
	}

	public Value value() {
		return value;
	}

	/** @return ids of the outgoing links having one of the given kind bits; never null */
	public List<Long> out(int kind) {
		// kind may hold several bits: out(VAR_LINK | PRG_LINK) returns links of either kind.
		List<Long> ret = new ArrayList<>();
		for (Map.Entry<Long, Integer> e : outLinks.entrySet()) {
			if ((e.getValue() & kind) != 0) {
				ret.add(e.getKey());
			}
		}
		return ret;
	}

	public void addOut(long linkId, int kinds) {
		// Adding a known link again ORs the kinds: 1, then 2, gives 3.
		outLinks.merge(linkId, kinds, (a, b) -> a | b);
	}

	@Override
	public boolean equals(Object obj) {
		// Only the id counts; two nodes with equal values but different ids differ.
		return obj instanceof Node && ((Node) obj).id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	@Override
	public String toString() {
		return id + ":" + value;
	}
}
