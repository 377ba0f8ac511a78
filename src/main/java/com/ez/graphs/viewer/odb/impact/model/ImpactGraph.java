package com.ez.graphs.viewer.odb.impact.model;

import java.util.Collection;
import java.util.Map;

/**
 * The impact graph ("ig"): nodes and links with long ids, filled by {@link Impact#doImpact} and read by the
 * impact graph models. Link kinds are bit flags: {@link #VAR_LINK}, {@link #PRG_LINK}, {@link #DRAWN_LINK},
 * {@link #OWNER_LINK}.
 */
public interface ImpactGraph {

	/** variable level (data flow) links */
	int VAR_LINK = 1;
	/** program level links */
	int PRG_LINK = 2;
	/** links drawn by the plain impact graph: data source to the next data sources */
	int DRAWN_LINK = 4;
	/** from a variable to its owning program */
	int OWNER_LINK = 8;

	/**
	 * Start nodes in the order they were first added.
	 */
	Collection<Node> getStartNodes();

	/**
	 * Ids are the ones returned by addNode; the in-memory graph returns null for an unknown id.
	 */
	Node getNode(long id);

	/** @return the link, or null when unknown */
	Link getLink(long id);

	/** @return node ids of a special set: 1 = data sources */
	Iterable<Long> getSpecialNodes(int kind);

	Collection<Node> getNodes();

	Collection<Link> getLinks();

	/**
	 * Every call makes a new node, even for an equal value; nodes are never merged.
	 */
	Node addNode(Value value);

	/** Adds a link of the given kinds, or adds the kinds and info to the existing link between the two nodes. */
	Link addLink(long from, long to, int kinds, Map<String, Object> info);

	/**
	 * Adding the same id again keeps a single entry in the in-memory graph.
	 */
	void addStartNode(long id);

	void addSpecialNode(int kind, long id);

	/** Makes everything added so far visible to readers. */
	void commit() throws Exception;

	void close() throws Exception;
}
