/*
 * Pairs a numeric path id with the graph nodes of one path, held either as a list of nodes or as a
 * single node, plus an optional label. getPath supplies a default label built from the id when no
 * label was set.
 */
package com.ez.graphs.viewer.callgraph.impact.prgLvl;

import com.tomsawyer.graph.TSNode;

import java.util.List;

public class PathLabelObj {
  
	public static final String COPYRIGHT =
	    "\n\nLicensed Materials - Property of Northwind Systems\n5737-B16\n" +
	    "\u00A9 Copyright Northwind Systems 2003, 2016.\n" +
	    "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
	    "restricted by GSA ADP Schedule Contract with Northwind Systems.\n\n";
	
	private Integer pathid;
	private List<TSNode> nodes;
	private String path;
	private TSNode node;
	

	/**
	 * Leaves node null, so getNode returns null for objects built this way.
	 */
	public PathLabelObj(Integer pathid, List<TSNode> nodes) {
		this.pathid = pathid;
		this.nodes = nodes;
	}
	
	
	/**
	 * Leaves nodes null, so getNodes returns null for objects built this way.
	 */
	public PathLabelObj(Integer pathid, TSNode node) {
		this.pathid = pathid;
		this.node = node;
	}
	
	
	public void setPath(String path) {
		this.path = path;
	}

	
	/**
	 * @return the pathid
	 */
	public Integer getPathId() {
		return pathid;
	}

	
	/**
	 * @return the path
	 */
	public String getPath() {
		// With no label set, an id of 3 yields "Segment3" and a null id yields "Segmentnull".
		if (path == null) {
			return "Segment"+pathid;
		}
		
		return path;
	}

	
	/**
	 * @return the nodes
	 */
	public List<TSNode> getNodes() {
		return nodes;
	}


	/**
	 * @return the node
	 */
	public TSNode getNode() {
		return node;
	}


	@Override
	public String toString() {
		return new StringBuilder("PathLabelObj [path=").append(pathid).append("]").toString();
	}
	
}
