package com.ez.graphs.viewer.odb.impact.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A link of the impact graph. Info keys: "link" (label), "nodeORID" (Set of DataFlow edge RIDs), "impact"
 * (Map RID -> "a,b,c,d": offset and length in the from node, offset and length in the to node), "DDCard" (RID
 * of the DD card joining a data set and a DD name), "programCallDirection", "reverse impact direction".
 */
public class Link implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * from and to are node ids of the owning graph.
	 */
	private final long id;
	private final long from;
	private final long to;
	/**
	 * Kinds only grow through addKinds; no bit is ever cleared.
	 */
	private int kinds;
	private final HashMap<String, Object> info = new HashMap<>();

	public Link(long id, long from, long to, int kinds) {
		this.id = id;
		this.from = from;
		this.to = to;
		this.kinds = kinds;
	}

	public long getId() {
		return id;
	}

	public long from() {
		return from;
	}

	public long to() {
		return to;
	}

	public int kinds() {
		return kinds;
	}

	/**
	 * Bits are ORed: a VAR_LINK link given PRG_LINK has kinds 3.
	 */
	public void addKinds(int k) {
		kinds |= k;
	}

	public Object info(String key) {
		return info.get(key);
	}

	/**
	 * A later value replaces an earlier one under the same key; a null map is ignored.
	 */
	public void addInfo(Map<String, Object> values) {
		if (values != null) {
			info.putAll(values);
		}
	}

	@Override
	public String toString() {
		return from + "->" + to + "[" + kinds + "] " + info.get("link");
	}
}
